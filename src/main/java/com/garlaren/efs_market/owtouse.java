/*
 * A step-by-step tutorial screen. An integer step counter starts at 1, goes up with the next
 * button and down with Back, and every change calls gostep. gostep first calls hideall to hide
 * every tip view and clear the seven progress dots. It then shows only the views, text and dot for
 * the current step. Text is Arabic or English depending on a language preference read once at
 * creation. Reaching step 9 closes the activity.
 */
package com.garlaren.efs_market;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

public class owtouse extends AppCompatActivity {
    /**
     * Progress dots. Steps 2 to 8 each mark one as selected, r1 at step 2 through r7 at step 8, so
     * step 1 selects none.
     */
    ImageView r1,r2,r3,r4,r5,r6,r7;
    TextView desc,ite,men,mark,add,sdesc,bask,next,sea;
    ImageView iteimage,baskimage;
    TableRow tr;
    /**
     * Current step. Only the next button raises it and only Back lowers it, and Back clamps it at
     * 1.
     */
    Integer Stepv=1;
    /**
     * Chooses the Arabic string over the English one in every ternary below.
     */
    Boolean arab=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owtouse);
        r1=(ImageView)findViewById(R.id.r1);
        r2=(ImageView)findViewById(R.id.r2);
        r3=(ImageView)findViewById(R.id.r3);
        r4=(ImageView)findViewById(R.id.r4);
        r5=(ImageView)findViewById(R.id.r5);
        r6=(ImageView)findViewById(R.id.r6);
        r7=(ImageView)findViewById(R.id.r7);
        desc=(TextView)findViewById(R.id.desc);
        ite=(TextView)findViewById(R.id.ite);
        iteimage=(ImageView)findViewById(R.id.iteimg);
        men=(TextView)findViewById(R.id.men);
        mark=(TextView)findViewById(R.id.dat);
        add=(TextView)findViewById(R.id.add);
        sdesc=(TextView)findViewById(R.id.subdesc);
        bask=(TextView)findViewById(R.id.bask);
        baskimage=(ImageView)findViewById(R.id.baskimg);
        tr=(TableRow)findViewById(R.id.tr);
        next=(TextView)findViewById(R.id.button);
        sea=(TextView)findViewById(R.id.sea);
        Globals glb=Globals.getInstance();
        // The language is read only here, so a preference change shows up only when the activity
        // is created again.
        arab=glb.GetPref("lang",owtouse.this).equals("arabic");
// The counter is incremented before gostep, so the first click moves from step 1 to step 2.
next.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        Stepv++;
        gostep(Stepv);
    }
});
        // Renders the starting step, 1, as soon as the layout is ready.
        gostep(Stepv);

    }

    /**
     * Both callers pass Stepv itself, so orderstep and Stepv are equal here. A number with no
     * matching case leaves every tip hidden and only updates the button label.
     */
    void gostep(Integer orderstep)
    {
        // Must run first so the previous step's views disappear whichever direction the user
        // moved, since each case only turns views on.
        hideall();
        if (arab)
        {

        }
        switch (orderstep)
        {
            case 1:
                desc.setVisibility(View.VISIBLE);
                sdesc.setVisibility(View.VISIBLE);
                // Back from step 2 brings the layout's 28sp back.
                desc.setTextSize(TypedValue.COMPLEX_UNIT_SP,28);
                desc.setText(arab?"أهلاً بكم\nفي Eazy Shop":"Welcome\nTo Eazy Shop");
                sdesc.setText(arab?"قبل البدء\nدعنا نعرض عليك\nبعض النصائح":"Before you begin\nLet us give you \nsome tips");
                break;
            case 2:
                desc.setVisibility(View.VISIBLE);
                try {
                    // Step 2's text is longer, so the font shrinks from step 1's 28sp to 22sp.
                    desc.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
                } catch (Exception e) {
                }
                desc.setText(arab?"لإجراء طلب  من متجر معيّن،  يجب تحديد التالي:\n\n - العنوان الذي أنت فيه\n - اسم المتجر الذي تريد الطلب منه\n- تحديد البضاعة التي تريد طلبها":"To ask for delivery, you need to have the following\n\n-Your address details\n- The market you want to ask from\n- Select the items that you need");
                r1.setImageResource(R.drawable.pointselected);
                break;
            case 3:
                add.setVisibility(View.VISIBLE);
                add.setText(arab?"تفاصيل عنوانك سوف تكون هنا.\nويمكنك زيادة عدة عناوين إذا كنت تطلب من عدة مواقع.\nإضغط على أيقونة المنزل على اليسار لتعديل بهؤلاء العناوين.\n ":"Your address details will appear hear.\nIf you are asking from multiple locations you can add multiple Addresses.\nYou can press on the home icon on the left to update these addresses");
                r2.setImageResource(R.drawable.pointselected);
                break;
            case 4:
                mark.setVisibility(View.VISIBLE);
                mark.setText(arab?"سوف تظهر المتاجر المفضلة لديك هنا.\nيمكن إضافة متاجر عديدة ويمكن تعديل القائمة مباشرة من خلال النقر على زر إضافة متجر على اليمين":"Your favorite markets will appear here.\nMultiple markets can be added and can be directly updated by clicking on the 'ADD MARKET' button on the right");
                r3.setImageResource(R.drawable.pointselected);
                break;
            case 5:
                ite.setVisibility(View.VISIBLE);
                ite.setText(arab?"السلع الموجودة في المتاجر\nسوف تظهر هنا.\nوهي معربة حسب الفئة لتساعدك لإيجاد طلبك بشكل أسرع\n\nفي حال لم تجد أي سلع في المتجر، فذلك يعني أن المتجر قد تم تسجيله لكن لم يتم تحديد المنتجات بعد":"The items available\nin the selected market will appear here.\nThey are grouped by category to let you easly find your target.\n\nIn case you don't find items in the list, this means that the market is registered but didn't select the items yet");
                iteimage.setVisibility(View.VISIBLE);
                r4.setImageResource(R.drawable.pointselected);
                break;
            case 6:
                sea.setVisibility(View.VISIBLE);
                sea.setText(arab?"سيسمح لك شريط البحث هنا بتصفية نتائجك في قائمة السلع(filter).":"The search bar here will allow you to filter your result in the item list.");
                r5.setImageResource(R.drawable.pointselected);
                break;
            case 7:
                bask.setVisibility(View.VISIBLE);
                bask.setText(arab?"ستظهر السلع التي قمت بتحديدها هنا في السلة الخاصة بك.\n\n يمكنك النقر عليها لمعاينة هذه السلع وتأكيدها وإرسال الطلب":"Items you select in the grid will appear here in the basket.\n\nYou can click on it to preview these items, confirm and send the order");
                r6.setImageResource(R.drawable.pointselected);
                baskimage.setVisibility(View.VISIBLE);
                break;
            case 8:
                men.setVisibility(View.VISIBLE);
                men.setText(arab?"ستضاف الطلبات التي تجريها هنا إلى سجل الطلبات. \n\nمن هنا ، يمكنك التحقق من الحالة أو إرسال تذكير أو تأكيد الاستقبال أو إلغاء الطلب أو إعادة طلب السلع ...":"Orders you make, will appear here.\n\nFrom here, you can check the status, send reminder, confirm reception, cancel order, re-order items...");
                r7.setImageResource(R.drawable.pointselected);
                break;
            // Reached by pressing next on step 8. The label and row code after the switch still
            // runs on this call.
            case 9:
                finish();
                break;
        }
        String bn="Next";
        // Worked example: at step 7 the button reads Next, and at step 8 it reads Finish because
        // the following click reaches case 9.
        if (Stepv<8)
        {
            bn=arab?"التالي":"Next";
        }
        else
        {
            bn=arab?"إنتهاء":"Finish";
        }
        next.setText(bn);
// The dot row is hidden by hideall, so it shows only from step 2 on and stays hidden on the
// welcome step.
if (orderstep>1)
{
    tr.setVisibility(View.VISIBLE);
}
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never leaves the screen directly. It only steps back. At
        // step 1 it computes 0, is clamped to 1 and redraws step 1.
        Stepv--;
        if (Stepv==0)
        {Stepv=1;}
        gostep(Stepv);
    }

    /**
     * Puts every tip view and the basket and item images to INVISIBLE, keeping their layout space,
     * and sets all dots to unselected so gostep can turn on just the current one.
     */
    void hideall()
    {
        desc.setVisibility(View.INVISIBLE);
        sdesc.setVisibility(View.INVISIBLE);
        tr.setVisibility(View.INVISIBLE);
        add.setVisibility(View.INVISIBLE);
        men.setVisibility(View.INVISIBLE);
        mark.setVisibility(View.INVISIBLE);
        sea.setVisibility(View.INVISIBLE);
        ite.setVisibility(View.INVISIBLE);
        bask.setVisibility(View.INVISIBLE);
        // A placeholder text. Step 8 replaces it before making this view visible.
        men.setText("menutext");

        r1.setImageResource(R.drawable.pointnotselected);
        r2.setImageResource(R.drawable.pointnotselected);
        r3.setImageResource(R.drawable.pointnotselected);
        r4.setImageResource(R.drawable.pointnotselected);
        r5.setImageResource(R.drawable.pointnotselected);
        r6.setImageResource(R.drawable.pointnotselected);
        r7.setImageResource(R.drawable.pointnotselected);
        baskimage.setVisibility(View.INVISIBLE);
        iteimage.setVisibility(View.INVISIBLE);
   }
}
