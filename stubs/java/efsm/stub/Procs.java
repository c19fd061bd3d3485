// Stands in for the app's server (the maker's backend can't be had): the remote procedures of the backend stub.
package efsm.stub;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One case per procedure. Row procedures answer a List of rows,
 * the others a text. Dates are kept in UTC and go out as dd/MM/yyyy hh:mm:ss a in the device's time (UTC + timdif).
 */
class Procs {
    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss a", Locale.US);
    private static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy", Locale.US);

    /** Market rows (getmarket, getmarketid, getonemarkdet, getmarkdet, getmarketsecretagent). */
    private static final String MARKET = "SELECT M.ID \"ID\", M.COD \"COD\", M.FUL_NAM \"FUL_NAM\", "
            + "M.COU || ' - ' || M.REG || '\\n' || M.CITY || ' | ' || M.STR || CASE WHEN M.BUIL <> '' THEN '\\n' || M.BUIL ELSE '' END \"FULADD\", "
            + "M.COORD \"COORD\", M.agentmark \"agentmark\", COALESCE(A.FUL_NAM, '') \"agentmarkname\", M.del_cha \"del_cha\", "
            + "M.img_ver \"img_ver\", M.maxran \"maxran\", M.min_ord_cur \"min_ord_cur\", M.min_ord \"min_ord\", "
            + "M.sta_del \"sta_del\", M.sto_del \"sto_del\", M.COU \"COU\", M.REG \"REG\", M.CITY \"CITY\", M.STR \"STR\", "
            + "M.BUIL \"BUIL\", M.ADD_DIREC \"ADD_DIREC\", M.PHO1 \"PHO1\", M.PHO2 \"PHO2\", "
            + "M.PHO1 || CASE WHEN M.PHO2 <> '' THEN ' | ' || M.PHO2 ELSE '' END \"Phones\", M.EMA \"EMA\", M.EMA1 \"EMA1\", "
            + "M.pay_meth \"pay_meth\", M.hiden \"hiden\", M.clo \"clo\", M.clo_rem \"clo_rem\" "
            + "FROM EFSM_MARK M LEFT JOIN EFSM_MARK A ON A.ID = M.agentmark ";

    /** Order rows, customer and agent side; dued is filled in by orders(). */
    private static final String ORDER = "SELECT H.id \"id\", H.dat \"dat\", H.req_dat \"req_dat\", H.depart \"depart\", "
            + "H.rec_Dat \"rec_Dat\", H.rej \"rej\", H.comp \"comp\", H.rat \"rat\", H.sch_in \"sch_in\", H.due \"dued\", "
            + "(SELECT COUNT(*) FROM EFSM_ORD_HEA P WHERE P.use_id = H.use_id AND P.mark_id = H.mark_id AND P.id < H.id) \"cnt\", "
            + "H.remind \"remind\", H.token \"token\", COALESCE(NULLIF(U.Nam, ''), U.COD) \"unam\", D.APP_DES \"APP_DES\", "
            + "D.CITY \"CITY\", D.STR \"STR\", D.BUIL \"BUIL\", D.ADD_DIREC \"ADD_DIREC\", D.PHO1 \"PHO1\", D.PHO2 \"PHO2\", "
            + "H.ordcoord \"ordcoord\", H.rema \"rema\", M.FUL_NAM \"FUL_NAM\", H.mark_id \"mark_id\", H.use_id \"ID1\", "
            + "CASE WHEN M.agentmark <> 0 THEN A.img_ver ELSE M.img_ver END \"img_ver\", M.agentmark \"agentmark\", "
            + "COALESCE(A.FUL_NAM, '') \"agentmarkname\", M.del_cha \"del_cha\", H.add_id \"add_id\", M.COD \"mcod\" "
            + "FROM EFSM_ORD_HEA H JOIN EFSM_MARK M ON M.ID = H.mark_id LEFT JOIN EFSM_MARK A ON A.ID = M.agentmark "
            + "LEFT JOIN EFSM_USE U ON U.ID = H.use_id LEFT JOIN EFSM_USE_DET D ON D.id = H.use_id AND D.add_id = H.add_id ";

    private static final String LINES = "SELECT D.ord_id \"id\", D.ite_id \"ite_id\", COALESCE(I.IName, '') \"nam\", "
            + "COALESCE(I.UUOM, '') \"UUOM\", D.qua \"qua\", D.pric \"pric\", COALESCE(I.img_ver, 0) \"img_ver\", D.rema \"rema\" "
            + "FROM EFSM_ORD_DET D JOIN EFSM_ORD_HEA H ON H.id = D.ord_id LEFT JOIN EFSM_ITE I ON I.id = D.ite_id "
            + "WHERE D.ord_id = ? AND H.mark_id = ?";

    private static final String CHAT = "SELECT C.id \"serial\", C.ord_id \"ord_id\", M.FUL_NAM \"marknam\", H.mark_id \"markid\", "
            + "H.use_id \"cusid\", COALESCE(NULLIF(U.Nam, ''), U.COD) \"cusnam\", C.fro_id \"fro_id\", C.fro_nam \"fro_nam\", "
            + "C.mes \"mes\", C.dat \"dat\", C.rec \"rec\", C.rea \"rea\", '' \"err\", M.img_ver \"imgver\", C.audio \"audio\", "
            + "C.video \"video\" FROM EFSM_CHAT C JOIN EFSM_ORD_HEA H ON H.id = C.ord_id JOIN EFSM_MARK M ON M.ID = H.mark_id "
            + "LEFT JOIN EFSM_USE U ON U.ID = H.use_id WHERE C.ord_id = ? ORDER BY C.id";

    private final Connection c;
    private final File pictures, uploads;
    /** The device's minutes from UTC for the call being served. */
    private int timdif;

    Procs(Connection c, File pictures, File uploads) {
        this.c = c;
        this.pictures = pictures;
        this.uploads = uploads;
    }

    Object call(String proc, Map<String, String> p, Map<String, String> form) throws Exception {
        timdif = (int) Math.round(dbl(p.get("timdif")));
        switch (proc) {
            // ---- markets
            case "getallmarketcods":
            case "getmarketcods":
                return q("SELECT COD \"cod\" FROM EFSM_MARK WHERE hiden = FALSE ORDER BY COD");
            case "getmarkcoord":
                return q("SELECT M.ID \"id\", M.FUL_NAM \"ful_nam\", M.COORD \"coord\", M.sta_del \"sta_del\", M.sto_del \"sto_del\", "
                        + "M.maxran \"maxran\", M.img_ver \"img_ver\", COALESCE(A.FUL_NAM, '') \"agent\" FROM EFSM_MARK M "
                        + "LEFT JOIN EFSM_MARK A ON A.ID = M.agentmark WHERE M.hiden = FALSE ORDER BY M.ID");
            case "getonemarkdet":
            case "getmarketid":
                return q(MARKET + "WHERE M.ID = ?", num(p.get("id")));
            case "getmarket":
                return q(MARKET + "WHERE LOWER(M.COD) = LOWER(TRIM(?))", str(p.get("cod")));
            case "getmarkdet":
                return q(MARKET + "JOIN EFSM_USE_MARK X ON X.mark_id = M.ID WHERE X.use_id = ? ORDER BY M.ID", num(p.get("id")));
            case "getmarketsecretagent":
                return q(MARKET + "ORDER BY M.ID");
            case "getmarkvar": {
                List<Map<String, String>> r = q("SELECT sta_del \"sta_del\", sto_del \"sto_del\", clo \"clo\", clo_rem \"clo_rem\" "
                        + "FROM EFSM_MARK WHERE ID = ?", num(p.get("id")));
                if (r.isEmpty()) throw new Fail(404, "No market " + p.get("id"));
                return r;
            }
            case "countmarkid":
                return q("SELECT CASE WHEN COUNT(*) > 0 THEN '1' ELSE '0' END \"ava\" FROM EFSM_USE_MARK WHERE mark_id = ? AND use_id = ?",
                        num(p.get("markid")), num(p.get("userid")));
            case "insertusermarket":
                market(p.get("markid"));
                return u("MERGE INTO EFSM_USE_MARK (use_id, mark_id) KEY (use_id, mark_id) VALUES (?, ?)",
                        num(p.get("userid")), num(p.get("markid"))) + "";
            case "deleteusermarketnew":
                return u("DELETE FROM EFSM_USE_MARK WHERE mark_id = ? AND use_id = ?", num(p.get("id")), num(p.get("userid"))) + "";
            case "updatemarketdetails":
                return updatemarket(p);
            case "RegisterNewMarket":
            case "RegisterNewMarketCourier": {
                boolean courier = proc.endsWith("Courier");
                if (courier && one("SELECT ID FROM EFSM_MARK WHERE LOWER(COD) = LOWER(TRIM(?))", str(p.get("mark"))) == null)
                    throw new Fail(404, "No market with the code " + p.get("mark"));
                int id = next("EFSM_REG", "id");
                u("INSERT INTO EFSM_REG (id, typ, use_id, mark, pers, addr, phon, dat) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id,
                        courier ? "C" : "M", num(p.get("user")), p.get("mark"), p.get("pers"), p.get("addr"), p.get("phon"), now());
                return id + "";
            }
            // ---- items
            case "getmarketfamilies":
                return q("SELECT id \"id\", cod \"cod\", des \"des\", img_ver \"img_ver\" FROM EFSM_FAM WHERE mark_id = ? ORDER BY id",
                        shop(p.get("mark")));
            case "getmarketitems":
                return q("SELECT I.id \"id\", I.IName \"IName\", I.BCod \"BCod\", I.UUOM \"UUOM\", I.IDes \"IDes\", I.pric \"pric\", "
                                + "I.defpric \"defpric\", I.rema \"rema\", CASE WHEN F.ite_id IS NULL THEN '0' ELSE CAST(I.id AS VARCHAR) END \"fav\", "
                                + "I.img_ver \"img_ver\", I.fam_id \"fam\" FROM EFSM_ITE I LEFT JOIN EFSM_USE_FAV F ON F.ite_id = I.id AND F.use_id = ? "
                                + "WHERE I.mark_id = ? ORDER BY I.fam_id, I.id",
                        num(p.get("user")), shop(p.get("mark")));
            case "searchforitem": {
                String mark = p.get("mark");
                boolean any = mark == null || mark.trim().isEmpty();
                return q("SELECT I.id \"id\", I.IName \"IName\", I.BCod \"BCod\", I.UUOM \"UUOM\", I.IDes \"IDes\", I.pric \"pric\", "
                                + "I.defpric \"defpric\", I.rema \"rema\", I.img_ver \"img_ver\" FROM EFSM_ITE I JOIN EFSM_MARK M ON M.ID = I.mark_id "
                                + "WHERE LOWER(I.IName || ' ' || I.BCod) LIKE ? AND (? OR I.mark_id = ?) AND (NOT ? OR M.hiden = FALSE) ORDER BY I.IName",
                        "%" + str(p.get("desc")).trim().toLowerCase() + "%", any, any ? 0 : shop(mark), any);
            }
            case "addfavite":
                if ("1".equals(p.get("delete")))
                    return u("DELETE FROM EFSM_USE_FAV WHERE use_id = ? AND ite_id = ?", num(p.get("user")), num(p.get("item"))) + "";
                if (one("SELECT id FROM EFSM_ITE WHERE id = ?", num(p.get("item"))) == null) throw new Fail(404, "No item " + p.get("item"));
                return u("MERGE INTO EFSM_USE_FAV (use_id, ite_id) KEY (use_id, ite_id) VALUES (?, ?)", num(p.get("user")), num(p.get("item"))) + "";
            case "insertbarcode":
                return must(u("UPDATE EFSM_ITE SET IDes = ? WHERE id = ?", str(p.get("barcode")), num(p.get("code"))), "No item " + p.get("code"));
            case "getadds":
                return q("SELECT serial \"serial\", tit \"tit\", bod \"bod\", img_typ \"img_typ\", img_nam \"img_nam\", details \"details\" "
                        + "FROM EFSM_ADDS WHERE mark_id IS NULL OR mark_id = ? OR mark_id = ? ORDER BY serial", num(p.get("mark")), shop(p.get("mark")));
            case "uploadimage":
                return upload(p, form.get("image"));
            case "getfaqnew":
                return q("SELECT que \"que\", ans \"ans\", add_que \"add_que\", add_ans \"add_ans\" FROM EFSM_FAQ ORDER BY id");
            // ---- users and addresses
            case "getloginuser": {
                String user = str(p.get("username")).trim();
                if (user.isEmpty()) throw new Fail(400, "No username");
                if (one("SELECT ID FROM EFSM_USE WHERE COD = ?", user) == null)
                    u("INSERT INTO EFSM_USE (ID, COD, PWD) VALUES (?, ?, ?)", next("EFSM_USE", "ID"), user, str(p.get("password")));
                return q("SELECT ID \"ID\", Nam \"Nam\", EMA \"EMA\" FROM EFSM_USE WHERE COD = ? AND PWD = ?", user, str(p.get("password")));
            }
            case "getusehead":
                return q("SELECT Nam \"Nam\", EMA \"EMA\" FROM EFSM_USE WHERE COD = ? AND PWD = ?", str(p.get("username")), str(p.get("password")));
            case "updateuserhead":
                return must(u("UPDATE EFSM_USE SET Nam = ?, EMA = ? WHERE ID = ?", str(p.get("name")), str(p.get("email")), num(p.get("id"))),
                        "No user " + p.get("id"));
            case "changepassword":
                return u("UPDATE EFSM_USE SET PWD = ? WHERE ID = ? AND PWD = ?", str(p.get("newpwd")), num(p.get("id")), str(p.get("oldpwd"))) > 0 ? "1" : "0";
            case "updatetoken":
                return must(u("UPDATE EFSM_USE SET token = ? WHERE ID = ?", str(p.get("token")), num(p.get("id"))), "No user " + p.get("id"));
            case "getuserdet":
                return q("SELECT id \"ID\", add_id \"add_id\", APP_DES \"APP_DES\", PHO1 || CASE WHEN PHO2 <> '' THEN ' | ' || PHO2 ELSE '' END \"Phones\", "
                        + "CITY || ' | ' || STR || '\\n' || BUIL || CASE WHEN ADD_DIREC <> '' THEN ' | ' || ADD_DIREC ELSE '' END \"FULADD\" "
                        + "FROM EFSM_USE_DET WHERE id = ? ORDER BY add_id", num(p.get("id")));
            case "getuseaddr":
                return q("SELECT PHO1 \"PHO1\", PHO2 \"PHO2\", COU \"COU\", REG \"REG\", CITY \"CITY\", STR \"STR\", BUIL \"BUIL\", "
                        + "APP_DES \"APP_DES\", ADD_DIREC \"ADD_DIREC\" FROM EFSM_USE_DET WHERE id = ? AND add_id = ?",
                        num(p.get("username")), num(p.get("addressid")));
            case "updateuserdet":
                return address(p);
            case "deleteuserdet":
                return must(u("DELETE FROM EFSM_USE_DET WHERE id = ? AND add_id = ?", num(p.get("ID")), num(p.get("add_id"))), "No such address");
            // ---- orders, customer side
            case "sendordercoord":
                return order(p, form);
            case "getuserorder":
                return orders(ORDER + "WHERE H.use_id = ? AND H.hid = FALSE ORDER BY H.id DESC", num(p.get("users")));
            case "getuserorderdetails":
            case "getmarketordersdetails":
                return q(LINES, num(p.get("id")), num(p.get("mark")));
            case "resendorderrequest":
                must(u("UPDATE EFSM_ORD_HEA SET remind = remind + 1 WHERE id = ? AND rej = FALSE AND rec_Dat IS NULL AND comp = FALSE",
                        num(p.get("id"))), "The order is closed, received or cancelled");
                return "true";
            case "rejectorder":
                return must(u("UPDATE EFSM_ORD_HEA SET rej = TRUE, rej_rea = ? WHERE id = ? AND use_id = ? AND rej = FALSE "
                        + "AND depart IS NULL AND rec_Dat IS NULL", p.get("rea"), num(p.get("id")), num(p.get("use_id"))), "The order can no longer be cancelled");
            case "updatereceive":
                return must(u("UPDATE EFSM_ORD_HEA SET rec_Dat = ? WHERE id = ? AND rec_Dat IS NULL AND rej = FALSE "
                        + "AND mark_id IN (SELECT ID FROM EFSM_MARK WHERE LOWER(COD) = LOWER(?))", now(), num(p.get("id")), str(p.get("mark_cod"))),
                        "No such open order");
            case "updaterate": {
                double rat = dbl(p.get("rat"));
                if (rat < 0 || rat > 5) throw new Fail(400, "The rate must be 0 to 5");
                return must(u("UPDATE EFSM_ORD_HEA SET rat = ? WHERE id = ?", rat, num(p.get("id"))), "No order " + p.get("id"));
            }
            case "hideorder":
                return must(u("UPDATE EFSM_ORD_HEA SET hid = TRUE WHERE id = ?", num(p.get("id"))), "No order " + p.get("id"));
            case "hideallorders":
                return u("UPDATE EFSM_ORD_HEA SET hid = TRUE WHERE use_id = ? AND hid = FALSE AND (rec_Dat IS NOT NULL OR rej = TRUE)",
                        num(p.get("useid"))) + "";
            // ---- orders, agent side
            case "getloginagent":
                return q("SELECT M.ID \"id\", M.COD \"mark_cod\", M.del_cha \"del_cha\", G.isadmin \"isadmin\", M.FUL_NAM \"FUL_NAM\", "
                                + "G.COD \"username\" FROM EFSM_AGENT G JOIN EFSM_MARK M ON M.ID = G.mark_id "
                                + "WHERE LOWER(M.COD) = LOWER(?) AND G.COD = ? AND G.PWD = ?",
                        str(p.get("cod")).trim(), str(p.get("username")).trim(), str(p.get("password")).trim());
            case "getmarketorderscoord": {
                LocalDate day = p.get("dat") == null || p.get("dat").isEmpty() ? now().plusMinutes(timdif).toLocalDate()
                        : LocalDate.parse(p.get("dat").trim(), DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US));
                // the day's orders, and the open ones of earlier days
                return orders(ORDER + "WHERE H.mark_id = ? AND H.hid = FALSE AND (H.dat >= ? OR (H.comp = FALSE AND H.rej = FALSE "
                        + "AND H.rec_Dat IS NULL)) ORDER BY H.id DESC", num(p.get("mark")), day.atStartOfDay().minusMinutes(timdif));
            }
            case "getmarketorder":
                return orders(ORDER + "WHERE H.id = ? AND H.mark_id = ?", num(p.get("id")), num(p.get("mark")));
            case "confirmid":
                return confirm(p);
            case "confirmmore": {
                LocalDateTime due = parse(p.get("datess"));
                if (due == null) throw new Fail(400, "Bad date " + p.get("datess"));
                due = due.minusMinutes(timdif);
                must(u("UPDATE EFSM_ORD_HEA SET req_dat = COALESCE(req_dat, ?), due = ?, remind = 0 WHERE id = ? AND rej = FALSE",
                        now(), due, num(p.get("id"))), "No such order, or cancelled by the client");
                return "true";
            }
            case "Closeorder":
                return must(u("UPDATE EFSM_ORD_HEA SET comp = ? WHERE id = ? AND mark_id IN (SELECT ID FROM EFSM_MARK WHERE LOWER(COD) = LOWER(?))",
                        "1".equals(p.get("close")), num(p.get("id")), str(p.get("markcod"))), "No order " + p.get("id") + " in this market");
            // ---- chat
            case "getwhatsappordid_v1":
                return chat(p);
            case "sendwhatsapp": {
                if (one("SELECT id FROM EFSM_ORD_HEA WHERE id = ?", num(p.get("ordid"))) == null) throw new Fail(404, "No order " + p.get("ordid"));
                int id = next("EFSM_CHAT", "id");
                u("INSERT INTO EFSM_CHAT (id, ord_id, fro_id, fro_nam, mes, dat) VALUES (?, ?, ?, ?, ?, ?)", id, num(p.get("ordid")),
                        num(p.get("fro_id")), str(p.get("fro_nam")), str(p.get("mes")), now());
                return id + "";
            }
            case "informreceive": {
                boolean read = "1".equals(p.get("read"));
                return u("UPDATE EFSM_CHAT SET rec = COALESCE(rec, ?), rea = CASE WHEN ? THEN COALESCE(rea, ?) ELSE rea END "
                                + "WHERE ord_id = ? AND fro_id = ? AND (rec IS NULL OR (? AND rea IS NULL))",
                        now(), read, now(), num(p.get("ordid")), num(p.get("froid")), read) + "";
            }
            case "getaudiofile64":
            case "getwhatsappimage64": {
                String name = str(p.get("name")).trim();
                File f = new File(new File(pictures, "chat"), name);
                if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !f.isFile())
                    throw new Fail(404, "No file " + name);
                return Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
            }
            default:
                throw new Fail(404, "Unknown procedure " + proc);
        }
    }

    /** The app's own hea/det tuples are run as given, with @id, @rat and @token set here; answers the new order number. */
    private String order(Map<String, String> p, Map<String, String> form) throws Exception {
        String hea = p.get("hea"), det = p.get("det");
        if (hea == null || det == null || hea.trim().isEmpty() || det.trim().isEmpty()) throw new Fail(400, "An order needs hea and det");
        int id = next("EFSM_ORD_HEA", "id");
        String token = str(p.get("token")).isEmpty() ? str(form.get("token")) : p.get("token");
        c.setAutoCommit(false);
        try {
            u("SET @id = ?", id);
            u("SET @rat = ?", 0);
            u("SET @token = ?", token);
            try (Statement s = c.createStatement()) {
                s.executeUpdate("INSERT INTO EFSM_ORD_HEA (ordcoord, id, use_id, dat, rema, sch_in, mark_id, add_id, rat, token) VALUES " + hea);
                s.executeUpdate("INSERT INTO EFSM_ORD_DET (ord_id, ite_id, qua, pric, rema) VALUES " + det);
            }
            if (one("SELECT H.id FROM EFSM_ORD_HEA H JOIN EFSM_USE U ON U.ID = H.use_id JOIN EFSM_MARK M ON M.ID = H.mark_id "
                    + "WHERE H.id = ? AND M.hiden = FALSE", id) == null)
                throw new Fail(400, "Unknown user or market");
            // sch_in is kept in UTC like the other dates; the customer's push token, when the payload brought none
            LocalDateTime sch = parse(one("SELECT sch_in FROM EFSM_ORD_HEA WHERE id = ?", id));
            u("UPDATE EFSM_ORD_HEA SET sch_in = ? WHERE id = ?", sch == null ? null : sch.minusMinutes(timdif).format(IN), id);
            u("UPDATE EFSM_ORD_HEA SET token = (SELECT token FROM EFSM_USE WHERE ID = use_id) WHERE id = ? AND COALESCE(token, '') = ''", id);
            c.commit();
            return id + "";
        } catch (Exception e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(true);
        }
    }

    /** conftype c confirms (due = now + time, or the scheduled time), r answers a reminder (shifts the due time), d sends it off. */
    private String confirm(Map<String, String> p) throws Exception {
        String type = str(p.get("conftype")), time = p.get("time");
        Object id = num(p.get("id"));
        long mins = 0;
        if (time != null && !time.trim().isEmpty())
            mins = Math.round(dbl(time.trim().split(" +")[0]) * (time.toLowerCase().contains("hour") ? 60 : 1));
        LocalDateTime now = now();
        int n;
        if (type.equals("d")) {
            n = u("UPDATE EFSM_ORD_HEA SET depart = COALESCE(depart, ?), req_dat = COALESCE(req_dat, ?) WHERE id = ? AND rej = FALSE", now, now, id);
        } else if (type.equals("c") || type.equals("r")) {
            LocalDateTime base = now;
            List<Map<String, Object>> o = raw("SELECT due, sch_in FROM EFSM_ORD_HEA WHERE id = ?", id);
            if (!o.isEmpty()) {
                Object due = o.get(0).get("DUE");
                if (type.equals("r") && mins < 0 && due != null) base = (LocalDateTime) due;
                if (type.equals("c") && time == null && parse((String) o.get(0).get("SCH_IN")) != null) base = parse((String) o.get(0).get("SCH_IN"));
            }
            n = u("UPDATE EFSM_ORD_HEA SET req_dat = COALESCE(req_dat, ?), due = ?, remind = 0 WHERE id = ? AND rej = FALSE",
                    now, base.plusMinutes(mins), id);
        } else throw new Fail(400, "Unknown conftype " + type);
        must(n, "No such order, or cancelled by the client");
        return "true";
    }

    private List<Map<String, String>> chat(Map<String, String> p) throws Exception {
        Object ord = num(p.get("ordid"));
        List<Map<String, Object>> o = raw("SELECT use_id, mark_id FROM EFSM_ORD_HEA WHERE id = ?", ord);
        if (o.isEmpty()) throw new Fail(404, "No order " + p.get("ordid"));
        String cus = String.valueOf(o.get(0).get("USE_ID"));
        boolean customer = cus.equals(str(p.get("useid")).trim());
        if (!customer && one("SELECT G.COD FROM EFSM_AGENT G JOIN EFSM_MARK M ON M.ID = G.mark_id WHERE M.ID = ? AND LOWER(M.COD) = LOWER(?) "
                + "AND G.COD = ? AND G.PWD = ?", o.get(0).get("MARK_ID"), str(p.get("cod")).trim(), str(p.get("username")).trim(),
                str(p.get("password")).trim()) == null)
            throw new Fail(403, "Not a party of this chat");
        List<Map<String, String>> rows = q(CHAT, ord);
        int news = 0;
        for (Map<String, String> r : rows) if (r.get("fro_id").equals(cus) != customer && r.get("rea").isEmpty()) news++;
        String day = "";
        for (Map<String, String> r : rows) {
            String d = r.get("dat").substring(0, 10);
            r.put("fdat", d.equals(day) ? " " : LocalDate.parse(d, DateTimeFormatter.ofPattern("dd/MM/yyyy")).format(DAY));
            day = d;
            r.put("news", news + "");
            if (r.get("audio").isEmpty()) r.put("audio", " ");
            if (r.get("video").isEmpty()) r.put("video", " ");
        }
        return rows;
    }

    private List<Map<String, String>> orders(String sql, Object... args) throws Exception {
        List<Map<String, String>> rows = q(sql, args);
        for (Map<String, String> r : rows) {
            LocalDateTime s = parse(r.get("sch_in"));
            r.put("sch_in", s == null ? "" : s.plusMinutes(timdif).format(OUT));
            if (r.get("dued").isEmpty()) r.put("dued", !r.get("sch_in").isEmpty() ? r.get("sch_in") : r.get("dat"));
        }
        return rows;
    }

    /** updateuserdet: type i gives the new address the user's next add_id; answers the address id. */
    private String address(Map<String, String> p) throws Exception {
        Object user = num(p.get("ID"));
        Object[] v = {str(p.get("APP_DES")), str(p.get("PHO1")), str(p.get("PHO2")), p.get("COORD"), p.get("COORD_DES"), str(p.get("COU")),
                str(p.get("REG")), str(p.get("CITY")), str(p.get("STR")), str(p.get("BUIL")), str(p.get("ADD_DIREC"))};
        if ("i".equals(p.get("type"))) {
            if (one("SELECT ID FROM EFSM_USE WHERE ID = ?", user) == null) throw new Fail(404, "No user " + p.get("ID"));
            Object[] a = new Object[v.length + 2];
            a[0] = user;
            a[1] = user;
            System.arraycopy(v, 0, a, 2, v.length);
            u("INSERT INTO EFSM_USE_DET (id, add_id, APP_DES, PHO1, PHO2, COORD, COORD_DES, COU, REG, CITY, STR, BUIL, ADD_DIREC) "
                    + "VALUES (?, (SELECT COALESCE(MAX(add_id), 0) + 1 FROM EFSM_USE_DET WHERE id = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", a);
            return one("SELECT MAX(add_id) FROM EFSM_USE_DET WHERE id = ?", user);
        }
        Object[] a = new Object[v.length + 2];
        System.arraycopy(v, 0, a, 0, v.length);
        a[v.length] = user;
        a[v.length + 1] = num(p.get("add_id"));
        must(u("UPDATE EFSM_USE_DET SET APP_DES = ?, PHO1 = ?, PHO2 = ?, COORD = ?, COORD_DES = ?, COU = ?, REG = ?, CITY = ?, STR = ?, "
                + "BUIL = ?, ADD_DIREC = ? WHERE id = ? AND add_id = ?", a), "No such address");
        return String.valueOf(a[v.length + 1]);
    }

    /** updatemarketdetails: ID " " adds a market; COORD " " keeps the stored coordinates; answers the market ID. */
    private String updatemarket(Map<String, String> p) throws Exception {
        String id = str(p.get("ID")).trim(), cod = str(p.get("COD")).trim(), coord = str(p.get("COORD")).trim();
        boolean hiden = "1".equals(p.get("hiden")) || "true".equals(p.get("hiden"));
        if (cod.isEmpty() || str(p.get("FUL_NAM")).trim().isEmpty()) throw new Fail(400, "Code and name are required");
        String other = one("SELECT ID FROM EFSM_MARK WHERE LOWER(COD) = LOWER(?)", cod);
        if (other != null && !other.equals(id)) throw new Fail(409, "The code " + cod + " is taken");
        if (id.isEmpty()) {
            id = next("EFSM_MARK", "ID") + "";
            u("INSERT INTO EFSM_MARK (ID, COD, FUL_NAM) VALUES (?, ?, ?)", num(id), cod, "");
        }
        must(u("UPDATE EFSM_MARK SET COD = ?, FUL_NAM = ?, PHO1 = ?, PHO2 = ?, COU = ?, REG = ?, CITY = ?, STR = ?, BUIL = ?, ADD_DIREC = ?, "
                        + "hiden = ?, COORD = CASE WHEN ? = '' THEN COORD ELSE ? END WHERE ID = ?", cod, str(p.get("FUL_NAM")), str(p.get("PHO1")),
                str(p.get("PHO2")), str(p.get("COU")), str(p.get("REG")), str(p.get("CITY")), str(p.get("STR")), str(p.get("BUIL")),
                str(p.get("ADD_DIREC")), hiden, coord, coord, num(id)), "No market " + id);
        return id;
    }

    /** uploadimage: stores the request, and its picture (Base64 JPEG) as rockimg/req/_R<n>.jpg; answers the request number. */
    private String upload(Map<String, String> p, String image) throws Exception {
        int id = next("EFSM_REQ_ITE", "id");
        String img = "";
        if (image != null && !image.trim().isEmpty()) {
            File dir = new File(uploads, "req");
            dir.mkdirs();
            img = "_R" + id + ".jpg";
            Files.write(new File(dir, img).toPath(), Base64.getMimeDecoder().decode(image.trim()));
        }
        if (img.isEmpty() && str(p.get("desc")).trim().isEmpty() && str(p.get("brand")).trim().isEmpty())
            throw new Fail(400, "Nothing to request");
        u("INSERT INTO EFSM_REQ_ITE (id, use_id, des, brand, usenam, mark_id, marknam, img, dat) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id,
                num(p.get("useid")), str(p.get("desc")), str(p.get("brand")), str(p.get("username")), num(p.get("markid")),
                str(p.get("markname")), img, now());
        return id + "";
    }

    private void market(String id) throws Exception {
        if (one("SELECT ID FROM EFSM_MARK WHERE ID = ?", num(id)) == null) throw new Fail(404, "No market " + id);
    }

    /** The market whose catalogue a market shows: a courier market shows its agent market's. */
    private Object shop(String id) throws Exception {
        String s = one("SELECT CASE WHEN agentmark <> 0 THEN agentmark ELSE ID END FROM EFSM_MARK WHERE ID = ?", num(id));
        return s == null ? num(id) : Integer.valueOf(s);
    }

    // ---- SQL helpers: every value a bound parameter

    private PreparedStatement ps(String sql, Object... args) throws SQLException {
        PreparedStatement s = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
        return s;
    }

    private int u(String sql, Object... args) throws SQLException {
        try (PreparedStatement s = ps(sql, args)) {
            return s.executeUpdate();
        }
    }

    private String one(String sql, Object... args) throws SQLException {
        try (PreparedStatement s = ps(sql, args); ResultSet r = s.executeQuery()) {
            return r.next() ? r.getString(1) : null;
        }
    }

    private List<Map<String, Object>> raw(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement s = ps(sql, args); ResultSet r = s.executeQuery()) {
            ResultSetMetaData m = r.getMetaData();
            while (r.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= m.getColumnCount(); i++)
                    row.put(m.getColumnLabel(i), m.getColumnType(i) == Types.TIMESTAMP ? r.getObject(i, LocalDateTime.class) : r.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /** Rows of strings: NULL as "", booleans true/false, plain numbers, dates in the device's time. */
    private List<Map<String, String>> q(String sql, Object... args) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, Object> r : raw(sql, args)) {
            Map<String, String> row = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : r.entrySet()) {
                Object v = e.getValue();
                row.put(e.getKey(), v == null ? "" : v instanceof LocalDateTime ? ((LocalDateTime) v).plusMinutes(timdif).format(OUT)
                        : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            rows.add(row);
        }
        return rows;
    }

    private int next(String table, String col) throws SQLException {
        return Integer.parseInt(one("SELECT COALESCE(MAX(" + col + "), 0) + 1 FROM " + table));
    }

    private static String must(int n, String failure) throws Fail {
        if (n == 0) throw new Fail(404, failure);
        return n + "";
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    /** A date MM/dd/yyyy hh:mm:ss a (quotes, Arabic AM/PM markers and hour 00 allowed), or null. */
    private static LocalDateTime parse(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long t = f.parse(s.replace("'", "").replace("ص", "AM").replace("م", "PM").trim()).getTime();
            return LocalDateTime.ofEpochSecond(t / 1000, 0, ZoneOffset.UTC);
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static Object num(String s) throws Fail {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Not a number: " + s);
        }
    }

    private static double dbl(String s) throws Fail {
        if (s == null || s.trim().isEmpty()) return 0;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Not a number: " + s);
        }
    }
}
