/*
 * Tests that EonMobile's calls return "T:" replies on success and "F:" codes on failure, and
 * checks what they write to a customer database and a separate audit database. Setup runs once: it
 * writes both settings files, opens both databases and rebuilds each from the shared schema
 * script. Before each test, the tables are emptied, the confirmation counter is reset and one
 * customer with two accounts is seeded through EonMobile.con. The helpers bind every parameter as
 * a string and read back only the first column of the first row.
 */
package com.zalvadex.eon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs in target/test-run (surefire's workingDirectory), on the stand-in driver of stubs/ and its H2 files:
// EonTest for MobileSetting.Ini, EonAuditTest for EonSetting.Ini.
public class EonMobileTest {
    private static final String MOBILE = "09170000000";
    private static final String UNKNOWN = "09999999999";
    private static Connection auditDb;

    @BeforeAll
    static void createDatabase() throws Exception {
        // Both settings files must exist before EonMobile is asked for a connection.
        Files.writeString(Path.of("MobileSetting.Ini"), "localhost,eon,EonTest,sa\n");
        Files.writeString(Path.of("EonSetting.Ini"), "localhost,eon,EonAuditTest,sa\n");
        Connection con = EonMobile.getMobileConnection();
        // The audit database is opened directly so the tests can read the Audit_Trail rows that
        // EonMobile writes there.
        auditDb = DriverManager.getConnection("jdbc:sqlserver://localhost;DatabaseName=EonAuditTest", "sa", "eon");
        for (Connection db : new Connection[] {con, auditDb}) {
            // Each database is wiped and rebuilt from the schema script, so every run starts from
            // the same tables. The path is relative to the working directory, two levels below the
            // project root.
            db.createStatement().execute("DROP ALL OBJECTS");
            RunScript.execute(db, new FileReader("../../sql/schema.sql"));
        }
    }

    @BeforeEach
    void seed() throws Exception {
        Statement stmt = EonMobile.con.createStatement();
        stmt.execute("DELETE FROM MB_MSCustomer");
        stmt.execute("DELETE FROM MB_MSProduct");
        auditDb.createStatement().execute("DELETE FROM Audit_Trail");
        // With the counter back at '0', the first successful call in a test gets confirmation
        // number 1, as the tests expect.
        stmt.execute("UPDATE ConfirmationNum_tbl SET Confirmation_Num='0'");
        // The customer number is "PG09170000000", and both product rows link to the customer
        // through it.
        update("INSERT INTO MB_MSCustomer (EONCustNo_n, MBCustNo_n, MobilePhone_n, MPIN_c) VALUES (?,?,?,?)",
                "1001", "PG" + MOBILE, MOBILE, "1234");
        update("INSERT INTO MB_MSProduct (MBCustNo_n, AcctLabel_c, AcctNo_n) VALUES (?,?,?)", "PG" + MOBILE, "SAVINGS", "0012345678901");
        update("INSERT INTO MB_MSProduct (MBCustNo_n, AcctLabel_c, AcctNo_n) VALUES (?,?,?)", "PG" + MOBILE, "CHECKING", "0098765432109");
    }

    /**
     * Values bind to placeholders 1 to n in order, all as strings, so counts and dates are
     * compared as text.
     */
    private static PreparedStatement prepare(Connection db, String sql, String... values) throws Exception {
        PreparedStatement stmt = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            stmt.setString(i + 1, values[i]);
        }
        return stmt;
    }

    private static void update(String sql, String... values) throws Exception {
        prepare(EonMobile.con, sql, values).execute();
    }

    // The first column of the first row, or null where there is none.
    private static String query(String sql, String... values) throws Exception {
        return query(EonMobile.con, sql, values);
    }

    private static String query(Connection db, String sql, String... values) throws Exception {
        ResultSet rs = prepare(db, sql, values).executeQuery();
        return rs.next() ? rs.getString(1) : null;
    }

    private static String audit(String trancode) throws Exception {
        // Joins the reply code and the confirmation number into one value, such as "S:1", for the
        // row keyed by transaction code and mobile number.
        return query(auditDb, "SELECT Replycode || ':' || ConfirmationNum FROM Audit_Trail WHERE Trancode=? AND Referencenum=?", trancode, MOBILE);
    }

    private static String mpin() throws Exception {
        return query("SELECT MPIN_c FROM MB_MSCustomer WHERE MobilePhone_n=?", MOBILE);
    }

    @Test
    void mainPrintsInquirePinReply() throws Exception {
        // System.out is swapped so main's output can be captured, and it is restored in finally
        // even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            EonMobile.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("T:1234", printed.toString().trim());
    }

    @Test
    void validateMobile() throws Exception {
        assertEquals("T:1", EonMobile.ValidateMobile("", MOBILE, "1234"));
        assertEquals("S:1", audit("1002"));
        // the audit row goes to EonSetting.Ini's database, not the customers'
        assertEquals("0", query("SELECT count(*) FROM Audit_Trail"));
        // Clearing the table means the next lookup can only see the row from the failed call.
        auditDb.createStatement().execute("DELETE FROM Audit_Trail");
        assertEquals("F:100200", EonMobile.ValidateMobile("", MOBILE, "9999"));
        // The failed call is audited as "F" with confirmation number 0.
        assertEquals("F:0", audit("1002"));
    }

    @Test
    void changeMpin() throws Exception {
        assertEquals("T:1", EonMobile.ChangeMPIN("", MOBILE, "1234", "5678"));
        assertEquals("5678", mpin());
        // After the change, the old MPIN no longer matches, so the call fails and the stored MPIN
        // stays 5678.
        assertEquals("F:100400", EonMobile.ChangeMPIN("", MOBILE, "1234", "0000"));
        assertEquals("5678", mpin());
    }

    @Test
    void inquirePinActivatesOnFirstInquiryOnly() throws Exception {
        String today = EonMobile.getDate();
        assertEquals("T:1234", EonMobile.InquirePin("1001", MOBILE));
        assertEquals("S:1", audit("1003"));
        assertEquals("1", query("SELECT count(*) FROM MB_MSCustomer WHERE ActDte_d=? AND ActTme_d IS NOT NULL", today));
        assertEquals("2", query("SELECT count(*) FROM MB_MSProduct WHERE ActDte_d=? AND ActTme_d IS NOT NULL", today));

        // the customer is active now: a later inquiry leaves the accounts' dates alone
        update("UPDATE MB_MSProduct SET ActDte_d=?", "01-01-2000");
        assertEquals("T:1234", EonMobile.InquirePin("1001", MOBILE));
        assertEquals("01-01-2000", query("SELECT ActDte_d FROM MB_MSProduct"));

        assertEquals("F:100300", EonMobile.InquirePin("1001", UNKNOWN));
    }

    @Test
    void requiredChangeMpin() throws Exception {
        // The new MPIN comes first and no old MPIN is checked.
        assertEquals("T:1", EonMobile.RequiredChangeMPIN("4321", MOBILE));
        assertEquals("4321", mpin());
        assertEquals("F:100400", EonMobile.RequiredChangeMPIN("4321", UNKNOWN));
    }

    @Test
    void getAccountList() throws Exception {
        // Each account shows its label and the last six digits of its number: "0012345678901"
        // becomes "678901".
        assertEquals("T:SAVINGS-678901,CHECKING-432109", EonMobile.GetAccountList(MOBILE));
        assertEquals("F:CELPHONE NO. NOT REGISTER", EonMobile.GetAccountList(UNKNOWN));
    }

    @Test
    void confirmationNumbersFollowOnOnlyForSuccessfulCalls() throws Exception {
        assertEquals("T:1", EonMobile.ValidateMobile("", MOBILE, "1234"));
        assertEquals("F:100200", EonMobile.ValidateMobile("", MOBILE, "9999"));
        // The failed call took no number, so the successful calls get 1, 2 and 3, and the counter
        // row holds the last one issued.
        assertEquals("T:2", EonMobile.ChangeMPIN("", MOBILE, "1234", "5678"));
        assertEquals("T:3", EonMobile.RequiredChangeMPIN("1234", MOBILE));
        assertEquals("3", query("SELECT Confirmation_Num FROM ConfirmationNum_tbl"));
    }

    @Test
    void noSettingsAndNoConnectionGivesFailureReply() throws Exception {
        // The open connection is kept so it can be put back. With the settings file renamed and
        // con set to null, the call has neither a connection nor settings to open one. The finally
        // block closes any connection made and restores both.
        Connection open = EonMobile.con;
        File settings = new File("MobileSetting.Ini");
        File aside = new File("MobileSetting.Ini.aside");
        settings.renameTo(aside);
        EonMobile.con = null;
        try {
            assertTrue(EonMobile.ValidateMobile("", MOBILE, "1234").startsWith("F:"));
        } finally {
            if (EonMobile.con != null) {
                EonMobile.con.close();
            }
            EonMobile.con = open;
            aside.renameTo(settings);
        }
    }
}
