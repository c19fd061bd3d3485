/*
 * Binds a list of order records, each a Map of string fields, to ListView rows, in English or
 * Arabic depending on the stored "lang" preference. getView inflates or recycles a row, caches its
 * views in ViewHolder, then fills the order number, customer, phones and address, schedule,
 * remarks, a three-step status strip (confirmed, sent, received), a cancelled flag, a rating and,
 * when present, the distance to the order location. Tapping the location label opens a maps route
 * from the stored "lastcoord" position. Tapping the chat label runs getchat, which fetches chat
 * data off the UI thread, stores it in Globals and opens the chat activity. SaveChanges sends a
 * hide request for one order and, on a numeric reply, removes it from data and refreshes the list.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class marketorderadapter extends BaseAdapter {

	private Context context;
	/**
	 * Raw list of Map rows; every field read in getView is cast to String, so each row must hold
	 * String values under all the keys used there.
	 */
	private ArrayList data;
	/**
	 * Static, so it is replaced by whichever adapter was constructed last; every instance inflates
	 * rows with it.
	 */
	private static LayoutInflater inflater = null;
	private Activity activity;
	 
	/**
	 * Keeps the context for resources and for starting activities, and the activity for
	 * preferences, dialogs and message boxes.
	 */
	public marketorderadapter (Context context, ArrayList data,Activity act ) { 
		this.context = context;

		this.data = data;
		this.activity = act;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// Row count follows the list size, so an empty list shows no rows.
		return data.size();
	}

	public Object getItem(int position) {
		// Rows are addressed only by index into data; getView and the click handlers all read
		// data.get(position).
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	/**
	 * Holds the row's child views so findViewById runs only once, when a row is inflated, not on
	 * every rebind.
	 */
	static class ViewHolder {
		TextView head,dat,cancelled, due,conf,depart,rec,cust,addr,rema,sch_in,map,chatwith,dismissadd,titleadd,bodyadd;
		RatingBar rat;
		ImageView smallimgadd,bigimgadd;
		LinearLayout addpanel;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {

		Globals g = Globals.getInstance();

		final ViewHolder holder;
		if ( convertView == null) {
			// The English layout is inflated first and replaced by the Arabic one when the
			// language preference is "arabic"; a recycled row keeps whichever layout it was
			// inflated with.
			convertView = inflater.inflate(R.layout.markorders, null);
			if( g.GetPref("lang", activity).equals("arabic"))
				convertView = inflater.inflate(R.layout.markorders_ar, null);

			holder = new ViewHolder();
 
			holder.head =  (TextView) convertView.findViewById(R.id.addr2);
			holder.dat =  (TextView) convertView.findViewById(R.id.dat);
			holder.conf =  (TextView) convertView.findViewById(R.id.conf);
			holder.depart =  (TextView) convertView.findViewById(R.id.depart);
			holder.rec =  (TextView) convertView.findViewById(R.id.rec);
			holder.cust =  (TextView) convertView.findViewById(R.id.addr1);
			holder.addr =  (TextView) convertView.findViewById(R.id.addr);
			holder.due =  (TextView) convertView.findViewById(R.id.due);
			holder.rat = (RatingBar)convertView.findViewById(R.id.rat);
			holder.cancelled =  (TextView) convertView.findViewById(R.id.cancelled);

			holder.sch_in =  (TextView) convertView.findViewById(R.id.sch_in);
			holder.rema =  (TextView) convertView.findViewById(R.id.rema);
			holder.map =  (TextView) convertView.findViewById(R.id.map);
			holder.chatwith =  (TextView) convertView.findViewById(R.id.chatwith);

			holder.addpanel = (LinearLayout)convertView.findViewById(R.id.addscreen1);
			holder.smallimgadd= (ImageView)convertView.findViewById(R.id.addimage1);
			holder.bigimgadd= (ImageView)convertView.findViewById(R.id.addbigimage1);
			holder.titleadd= (TextView) convertView.findViewById(R.id.addtitle1);
			holder.bodyadd= (TextView) convertView.findViewById(R.id.addbody1);
			holder.dismissadd= (TextView) convertView.findViewById(R.id.addbutton1);

			// The tag pairs the holder with the row's map as it was at inflate time; only index 0,
			// the holder, is read back on recycling.
			convertView.setTag(new Object[] {holder, data.get(position)});


		} else {
			// get holder back...much faster than inflate
			holder = (ViewHolder)((Object[])convertView.getTag())[0];
	
		}
		// The preference is read again here because a recycled row skips the inflate branch but
		// still needs the flag for all texts below.
		final boolean arabic  = g.GetPref("lang", activity).equals("arabic") ;
		 

		String depend = "Not Sended\nYet";
	if(arabic)
		depend = "لم ترسل\nبعد";
		 
		if(arabic)
			holder.cancelled.setText("ملغات");
		holder.depart.setText(depend);

		 

		if(arabic)
			depend = "لم تستلم\nبعد";
			else
			depend = "Not Received";
		holder.rec.setText(depend);

		// A scheduled time is formatted with the language-specific formatter; when the result is
		// empty the label is hidden, otherwise it gets a "Scheduled To" prefix.
		String Fdateed = ((String) ((Map)data.get(position)).get("sch_in")).toString(); 
				if(arabic)
					Fdateed = g.Fdatearabic(Fdateed,"E, MMM dd, yyyy hh:mm a");
				else
				Fdateed = g.Fdate(Fdateed,"E, MMM dd, yyyy hh:mm a");
		holder.sch_in.setText(Fdateed);
		if(holder.sch_in.getText().equals("")  )
			holder.sch_in.setVisibility(View.GONE);

		else
		{

			String text = "Scheduled To: ";
			if(arabic)
				text = "جدولة الطلب لتاريخ: ";
			holder.sch_in.setVisibility(View.VISIBLE);
			holder.sch_in.setText(text+holder.sch_in.getText() );
		}
		// Remarks are shown only when non-empty, with a localized prefix added to the text already
		// set.
		holder.rema.setText(((String) ((Map)data.get(position)).get("rema")).toString() );
		if(holder.rema.getText().equals("")  )
			holder.rema.setVisibility(View.GONE);
		else
		{

			String text = "Remarks: ";
			if(arabic)
				text = "ملاحظات: ";
			holder.rema.setVisibility(View.VISIBLE);
			holder.rema.setText(text+holder.rema.getText() );

		}
		// Takes the time and AM/PM parts of "dued" and drops the seconds. For example a value
		// shaped "<date> 10:30:00 AM" gives "10:30 AM"; a value with fewer than three
		// space-separated parts throws.
		String dued = ((String) ((Map)data.get(position)).get("dued")).toString().split(" ")[1];
		dued =(dued.split(":")[0]+":"+dued.split(":")[1]) +" "+((String) ((Map)data.get(position)).get("dued")).toString().split(" ")[2];

		 
		holder.due.setText(dued);
		
		     // Header combines the order id with the customer's previous order count ("cnt").
		     String str = "Order ID: "+
		    		((String) ((Map)data.get(position)).get("id")).toString()+
		    		"  |  Previous Orders: "+
		    		 ((String) ((Map)data.get(position)).get("cnt")).toString();
		     
		     if(arabic)
		    	 str="طلب رقم: "+((String) ((Map)data.get(position)).get("id")).toString()+
		    	 "             عدد الطلبات السابقة: "+((String) ((Map)data.get(position)).get("cnt")).toString();
		 
		holder.head.setText(str);
		holder.cust.setText(((String) ((Map)data.get(position)).get("unam")).toString());
		String Tel;
		// The second phone is appended only when non-empty. The Arabic form strips spaces from the
		// first number and separates the two with spaces instead of " | ".
		Tel ="Tel: "+((String) ((Map)data.get(position)).get("PHO1")).toString() ;
		
		if(!((String) ((Map)data.get(position)).get("PHO2")).toString().equals(""))
			Tel += " | "+( (String) ((Map)data.get(position)).get("PHO2")).toString() ;

		 if(arabic)
		 {
			 Tel="تلفون: "+((String) ((Map)data.get(position)).get("PHO1")).toString() .replace(" ", "") ;
			
			if(!((String) ((Map)data.get(position)).get("PHO2")).toString().equals(""))
				Tel += "    "+( (String) ((Map)data.get(position)).get("PHO2")).toString() ;
		 }
		
		// Two more lines follow the phones: the "APP_DES" text, then city and street joined by " |
		// ".
		Tel  += "\n"+((String) ((Map)data.get(position)).get("APP_DES")).toString();
		Tel  += "\n"+((String) ((Map)data.get(position)).get("CITY")).toString()+
				" | "+((String) ((Map)data.get(position)).get("STR")).toString() 
				;
		
		holder.addr.setText(Tel );

			// Both the sent and received indicators start in the grey "hold" state on every bind,
			// so a recycled row never keeps the colours of another order; the status checks below
			// upgrade them.
			holder.depart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.hold, 0, 0);
			holder.depart.setTextColor(context.getResources().getColor(
					R.color.hint));
			 g.setTextViewDrawableColor(holder.depart, R.color.hint,context);
			 



			holder.rec.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.hold, 0, 0);
			holder.rec.setTextColor(context.getResources().getColor(
					R.color.hint));
			 g.setTextViewDrawableColor(holder.rec, R.color.hint,context);





		// A non-empty "ordcoord" ("lat,lng") shows the map label. Any parse failure, in either
		// "lastcoord" or "ordcoord", falls into the catch and leaves a label without distance.
		if(!((String) ((Map)data.get(position)).get("ordcoord")).toString().equals("") )
		{
			holder.map.setVisibility(View.VISIBLE);
			try
			{
				Location location1= new Location("");
				location1.setLatitude(Double.valueOf((g.GetPref( "lastcoord",activity).toString().split(","))[0]));
				location1.setLongitude(Double.valueOf((g.GetPref( "lastcoord",activity).toString().split(","))[1]));

				Location location2 = new Location("");
				location2.setLatitude(Double.valueOf((((String) ((Map)data.get(position)).get("ordcoord")).toString().split(","))[0]));
				location2.setLongitude(Double.valueOf((((String) ((Map)data.get(position)).get("ordcoord")).toString().split(","))[1]));

				String units = "m";
				if(arabic)
					units = "متر";
				// Distances over 1000 m switch to kilometres. With the US number format, 850.5 m
				// shows "850.5m" and 1534.2 m becomes 1.5342, shown as "1.534Km"; exactly 1000
				// stays "1,000m".
				float km = location1.distanceTo(location2);
				if(km>1000)
				{
					km = km/1000;
					if(arabic)
						units= "كم";
					else
						units= "Km";
				}

				String mapText = NumberFormat.getNumberInstance(Locale.US).format(km)+units;
				if(arabic)
					mapText = "موقع الطلب\nموجود\n"+mapText+"\nإضغط لفتح الخريطة";
				else
					mapText = "Location Available\n"+mapText+"\nClick to OpenMap";
				holder.map.setText(mapText);
			} catch (Exception s){holder.map.setText(arabic?"موقع الطلب\nموجود":"Location Available");}
			holder.map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					try
					{
						// Both coordinate pairs are parsed before the URI is built, so a malformed
						// pair throws and the click does nothing.
						Location location1= new Location("");
						location1.setLatitude(Double.valueOf((g.GetPref( "lastcoord",activity).toString().split(","))[0]));
						location1.setLongitude(Double.valueOf((g.GetPref( "lastcoord",activity).toString().split(","))[1]));

						Location location2 = new Location("");
						location2.setLatitude(Double.valueOf((((String) ((Map)data.get(position)).get("ordcoord")).toString().split(","))[0]));
						location2.setLongitude(Double.valueOf((((String) ((Map)data.get(position)).get("ordcoord")).toString().split(","))[1]));
						// Builds a maps directions URI with saddr as the stored position and daddr
						// as the order location, then opens it with an ACTION_VIEW intent.
						String uri = "http://maps.google.com/maps?saddr="+
								g.GetPref( "lastcoord",activity).toString().split(",")[0]+","+ g.GetPref( "lastcoord",activity).toString().split(",")[1]
								+"&daddr="+((String) ((Map)data.get(position)).get("ordcoord")).toString().split(",")[0]+","+((String) ((Map)data.get(position)).get("ordcoord")).toString().split(",")[1]
								;
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse(uri));
						context.startActivity(intent);	
					} catch (Exception s){}


				}
			});

		}
		else {
			holder.map.setVisibility(View.GONE);

		}

			// The chat label is hidden for orders whose "comp" field is "true".
			holder.chatwith.setVisibility(
					((String) ((Map)data.get(position)).get("comp")).toString().equals("true")?
							View.GONE:View.VISIBLE);
			holder.chatwith.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					// Passes the order id, "FUL_NAM", "mark_id", "ID1", customer name and image
					// version; a missing field throws and the tap is ignored.
					try
					{ getchat(((String) ((Map)data.get(position)).get("id")).toString(),
							((String) ((Map)data.get(position)).get("FUL_NAM")).toString(),
							((String) ((Map)data.get(position)).get("mark_id")).toString(),
							((String) ((Map)data.get(position)).get("ID1")).toString(),
							((String) ((Map)data.get(position)).get("unam")).toString(),
							((String) ((Map)data.get(position)).get("img_ver")).toString()
					);} catch (Exception s){}
				}
			});

			String dats = ((String) ((Map)data.get(position)).get("dat")).toString();
			if(arabic)
				dats = g.Fdatearabic(dats,"E, MMM dd, yyyy hh:mm a");
			else
			dats = g.Fdate(dats,"E, MMM dd, yyyy hh:mm a");

			holder.dat.setText(dats);

			// The confirm indicator defaults to the confirmed look; an empty "req_dat" switches it
			// to the waiting state below.
			holder.conf.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savevec, 0, 0);
			holder.conf.setTextColor(context.getResources().getColor(
					R.color.ForecolorMiddle));
			g.setTextViewDrawableColor(holder.conf, R.color.brand,context);
			holder.conf.setText(arabic?"تم التأكيد":"Confirmed");
			String echo;


			  echo = "Not Sent Yet";
			if(arabic)
				echo = "غير مرسلة";
			// Overwrites the earlier sent label. With "req_dat" empty, the sent indicator keeps
			// its grey hold look. With "depart" set it shows "On Its Way". Otherwise it gets the
			// info icon in brand colour but keeps the "Not Sent Yet" text.
			holder.depart.setText(echo);
			if(((String) ((Map)data.get(position)).get("req_dat")).toString().equals("") )
			{
				holder.conf.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.info, 0, 0);
				 echo = "Waiting\nConfirmation";
				if(arabic)
					echo = "غير مؤكدة\nبعد";
				 
				holder.conf.setText(echo);
				 
				
				
			}
			else if(!((String) ((Map)data.get(position)).get("depart")).toString().equals(""))
			{
				holder.depart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savevec, 0, 0);
	holder.depart.setTextColor(context.getResources().getColor(
					R.color.ForecolorMiddle));
				g.setTextViewDrawableColor(holder.depart, R.color.brand,context);
				 echo = "On Its Way";
				if(arabic)
					echo = "في طريقها";
				holder.depart.setText(echo);
			}
			
			else

			{
				holder.depart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.info, 0, 0);
				holder.depart.setTextColor(context.getResources().getColor(
						R.color.ForecolorMiddle));
				 g.setTextViewDrawableColor(holder.depart, R.color.brand,context);
			}
			
			// A non-empty "rec_Dat" marks the order received; otherwise the grey "Not Received"
			// state set earlier stays.
			if(!((String) ((Map)data.get(position)).get("rec_Dat")).toString().equals(""))
			{
				holder.rec.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savevec, 0, 0);
				holder.rec.setTextColor(context.getResources().getColor(
						R.color.ForecolorMiddle));
				g.setTextViewDrawableColor(holder.rec, R.color.brand,context);
				 echo = "Received";
				if(arabic)
					echo = "تم الاستلام";
				
				
				holder.rec.setText(echo);
			}
			

			
			// The cancelled marker is shown only when "rej" is exactly "true".
			if(((String) ((Map)data.get(position)).get("rej")).toString().equals("true"))
				holder.cancelled.setVisibility(View.VISIBLE);
			else holder.cancelled.setVisibility(View.GONE);

			// "rat" must parse as a float, or getView throws for this row.
			holder.rat.setRating(Float.parseFloat(((String) ((Map)data.get(position)).get("rat")).toString()));
		
		return convertView;
	}
	 
	
	public ArrayList<Object> getArrayList() {
		// Returns the adapter's own list reference.
		return data;
	}
	public void getchat(String ordid,String markname
			,String markid,String fromid
			,String fromname,String img_ver
	)
	{
		// The loading dialog is shown in onPreExecute on the UI thread, the request runs in
		// doInBackground, and the result is handled in onPostExecute back on the UI thread.
		AsyncTask<Void, Void, String> loadchat = new AsyncTask<Void, Void, String>() {
			Globals g;
			ArrayList datas;
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				g = Globals.getInstance();
				progressDialog = customloading.ctor(activity,g.GetPref("lang", activity).equals("arabic")
						?"تحميل الدردشة":"Loading Chat");
				progressDialog.show();

			}

			@Override
			protected String doInBackground(Void ...Prams) {
				try {
					String  cod= 	g.GetPref("agentmark",activity),
							username =g.GetPref("agentcod",activity),
							password=g.GetPref("agentPWD",activity);

					// Empty stored agent values become a single space before being joined into the
					// "key:value;" parameter string sent to "getwhatsappordid_v1".
					cod=cod.equals("")?" ":cod;
					username=username.equals("")?" ":username;
					password=password.equals("")?" ":password;
					datas = g.GETDATA("getwhatsappordid_v1", "getdata", "ordid:"+ordid
							+ ";useid:"+g.GetPref("id",activity)
							+";timdif:"+g.getmindiff() +";cod:"+cod+";username:"+username+";password:"+password+";token:",activity);
				} catch (Exception ex) {
					String.valueOf(ex.getMessage());

				}
				return null;
			}

			@Override
			protected void onPostExecute(String msg) {
				progressDialog.dismiss();
				// A failed request leaves datas null. The dialog is closed, nothing is opened and an
				// error box says so.
				if(datas==null)
				{boolean arabic = g.GetPref("lang", activity).equals("arabic");
				g.Msgbox(arabic?"حدث خطأ أثناء تحميل الدردشة":"Error appeared while loading the chat.",R.drawable.error,arabic?"حسناً":"Ok",activity);return;}
				// The chat data is stored in the shared Globals instance before the chat activity
				// is started with the order, market and customer identifiers as extras.
				g.setwhatsapparray(datas);
				Intent inte = new Intent(activity, whatsapp.class);
				inte.putExtra("orderid", ordid);
				inte.putExtra("marknam", markname);
				inte.putExtra("markid", markid);
				inte.putExtra("cusid", fromid);
				inte.putExtra("cusnam", fromname);
				inte.putExtra("img_ver", img_ver);
				context.startActivity(inte);

			}
		};
		// From Honeycomb on, the task runs on the shared thread pool, so it is not queued behind
		// other AsyncTasks on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadchat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else
			loadchat.execute();
	}
	/**
	 * Non-static inner class, so on success it can replace the adapter's data and call
	 * notifyDataSetChanged directly.
	 */
	class SaveChanges extends AsyncTask<Void, Void, Void> {

		private final ProgressDialog progressDialog ;
		String ID ;
		ListView lv;
		Globals g;
		Activity act;
		String BGmsg;
		public SaveChanges(Context s, Activity act,String ID,ListView lv) {
			progressDialog =customloading.ctor(s,g.GetPref("lang", act).equals("arabic")
					?"حذف طلباتك":"Deleting Orders");
			this.act = act;
			this.ID = ID;
			g= Globals.getInstance();
			this.lv = lv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
			// BGmsg is reset before each run; it later holds either the server reply or an
			// exception message.
			BGmsg = "";
		}

		@Override
		protected Void doInBackground(Void ... params) {
			g = Globals.getInstance();
			try
			{
				// Sends a "hideorder" request with "id:" and the order id; any exception's message
				// is kept in BGmsg instead of being thrown.
				BGmsg = g.WRITEDATAW("hideorder", "insertdata", "id:"+ID
						,act);


			} catch (Exception e) {
				BGmsg = String.valueOf(e.getMessage());
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Only a numeric reply counts as success. The row whose id matches is then removed
			// through dtdelete and the list is redrawn. Any other reply, including an exception
			// message, shows a localized error box and leaves the data unchanged.
			if(g.isnumeric(BGmsg))
			{
				data  =    g.dtdelete(data, "id:"+ID);
				notifyDataSetChanged();

			}
			else
			{
				boolean arabic = g.GetPref("lang", activity).equals("arabic") ;
				String body  = "Something went wrong\nUnable to delete order";
				if(arabic)
					body = "حدث خطأ ما، لم يتم حذف الفاتورة";
				String buttonText = "Ok";
				if(arabic)
					buttonText = "حسناً";
				g.Msgbox(body, R.drawable.error, buttonText, activity);

			}

		}

	}



}
