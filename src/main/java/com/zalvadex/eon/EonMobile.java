/*
 * Serves mobile-banking requests as static methods that each take a phone number, query or update
 * the customer table in the mobile database, and return a string of the form "T:<value>" or
 * "F:<code or error message>". Two connections are opened lazily from the first line of an ini
 * file in the working directory and then cached in static fields for the life of the process: con
 * for customer data and confirmation numbers, and eonCon for the audit table. ConfirmNum uses con
 * without opening it, so each caller opens con before asking for a new confirmation number.
 * Outcomes are then written through Audit_trail.
 */
package com.zalvadex.eon;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class EonMobile {
    /**
     * Always null; it is passed as the datestamp only on ValidateMobile's error path, where
     * Audit_trail writes the current date anyway.
     */
    private static final String Date = null;
    /**
     * Shared by every method that reads or writes customer data and by ConfirmNum; it stays null
     * until the first successful connect, after which it is reused and never reopened.
     */
    static Connection con = null;
    static Connection eonCon = null;

  /**
   * Prints the "T:<MPIN>" or "F:..." string that InquirePin returns for a fixed phone number.
   */
  public static void main(String args[]){
      System.out.println(InquirePin("","09170000000"));
  }
  
    public static Connection getMobileConnection(){
        String ServerName="";
        String DBName="";
        String UserID="";
        String UserPW="";
        
        // A cached connection is returned as is, without checking whether it is still open.
        if(con != null){
            return con;
        }else{
            try {
            String strLine;
            String[] temp;
            // The relative path is resolved against the process's working directory, so a missing
            // file lands in the catch and yields null.
            FileInputStream fstream = new FileInputStream("MobileSetting.Ini");
            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            int intCount = 0;
            temp = null;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null)   {
                intCount = intCount + 1;

                // Only the first line is used, with fields in the order server, password,
                // database, user: "a,b,c,d" gives server a, password b, database c and user d;
                // fewer than four fields throw and return null.
                if (intCount == 1){//ServerName,UserPW,DBName,UserID
                    temp = strLine.split(",");
                        ServerName = temp[0];
                        DBName = temp[2];
                        UserID = temp[3];
                        UserPW = temp[1];
                }
            }
            //Close the input stream
            in.close();
            Class.forName( "com.microsoft.sqlserver.jdbc.SQLServerDriver");

            con = DriverManager.getConnection("jdbc:sqlserver://" + ServerName + ";DatabaseName=" + DBName, UserID, UserPW );
            
        } catch(Exception e) {
            //Catch exception if any
            System.out.println(e.getStackTrace());
            System.out.println("Error retrieving connection:" + e);
            // On any failure con is left null, so the next call retries; callers that then use con
            // get a NullPointerException, which their own catch turns into an "F:" reply.
            return null;
        }
        return con;
        }      
    }
    
    public static Connection getEonConnection(){
        String ServerName="";
        String DBName="";
        String UserID="";
        String UserPW="";
        
        // Same lazy caching as getMobileConnection, but reads EonSetting.Ini and fills eonCon,
        // which only Audit_trail uses.
        if(eonCon != null){
            return eonCon;
        }else{
            try {
            String strLine;
            String[] temp;
            FileInputStream fstream = new FileInputStream("EonSetting.Ini");
            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            int intCount = 0;
            temp = null;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null)   {
                intCount = intCount + 1;

                if (intCount == 1){//ServerName,UserPW,DBName,UserID
                    temp = strLine.split(",");
                        ServerName = temp[0];
                        DBName = temp[2];
                        UserID = temp[3];
                        UserPW = temp[1];
                }
            }
            //Close the input stream
            in.close();
            Class.forName( "com.microsoft.sqlserver.jdbc.SQLServerDriver");

            eonCon = DriverManager.getConnection("jdbc:sqlserver://" + ServerName + ";DatabaseName=" + DBName, UserID, UserPW );
            
        } catch(Exception e) {
            //Catch exception if any
            System.out.println("Error retrieving connection:" + e);
            // A null here leaves eonCon null, so Audit_trail's insert fails inside its own catch
            // and the audit row is lost quietly.
            return null;
        }
        return eonCon;
        }      
    }
    

    /**
     * Returns "T:<confirmation number>" when some row matches both phone and MPIN, otherwise
     * "F:100200", or "F:" plus the exception message on error; each path is audited under code
     * 1002.
     */
    public static String ValidateMobile(String iCust,String iMobileNo,String iMpin){
        int sRefno;
        String sSQL;
        
        try{ 
                 //Check if mobile no and MPIN match in MSCustomer table
                 sSQL = "Select * from MB_MSCustomer where MobilePhone_n=? and MPIN_c=?";
                 // Opens or reuses con before it is used; the returned value is ignored because
                 // con is read directly.
                 getMobileConnection();
                 PreparedStatement stmt = con.prepareStatement(sSQL);
                 stmt.setString(1, iMobileNo);
                 stmt.setString(2, iMpin);
                 ResultSet srsValidateMobile = stmt.executeQuery();
                 
                 int RecordCount= 0;
                 
                 // Rows are only counted; any count above zero, including duplicates for one
                 // phone, counts as a match.
                 while(srsValidateMobile.next()){
                     RecordCount++;
                 }
                 stmt.close();
                 
                 if(RecordCount != 0){
                    // Taken only on success, so failed attempts do not consume a confirmation
                    // number and are audited with 0.
                    sRefno = ConfirmNum();
                    Audit_trail("","1002","MOBILE BANKING","","",getDate(),getTime(),"S",sRefno,iMobileNo,"");
                    
                    return "T" + ":" + sRefno; 
                 }
                 else{
                    Audit_trail("","1002","MOBILE BANKING","","",getDate(),getTime(),"F",0,iMobileNo,"");
                    return "F" + ":" + "100200";
                 }
         }//try        
          catch(Exception e) {
               Audit_trail("","1002","MOBILE BANKING","","",Date,getTime(),"F",0,iMobileNo,"");
               return "F" + ":" + e.getMessage();
         }
    }
    
    /**
     * Changes the MPIN to Mpin only when iMobileNo and the current iMpin match a row; the update
     * applies to every row with that phone number.
     */
    public static String ChangeMPIN(String iCust,String iMobileNo,String iMpin, String Mpin){
        String ChangeMPIN="";
        try{ 
                //Check if mobile no and current MPIN match
                String sSQL = "Select * from MB_MSCustomer where MobilePhone_n=? and MPIN_c=?";  
                getMobileConnection();
                PreparedStatement stmt = con.prepareStatement(sSQL);
                stmt.setString(1, iMobileNo);
                stmt.setString(2, iMpin);
                ResultSet rsrecValidateMPIN = stmt.executeQuery();
                
                int sRefno;
                int RecordCount= 0;

                while(rsrecValidateMPIN.next()){
                    RecordCount++;
                }                
                // Returns "F:100400" when nothing matches; the exception path returns the error
                // message without writing an audit row.
                if(RecordCount!=0){
                    rsrecValidateMPIN.close();
                    
                    String sUpdateSQL = "Update MB_MSCustomer set MPIN_c=? Where MobilePhone_n=?";
                    PreparedStatement stmtUpdate = con.prepareStatement(sUpdateSQL);
                    stmtUpdate.setString(1, Mpin);
                    stmtUpdate.setString(2, iMobileNo);
                    stmtUpdate.execute();
                    stmtUpdate.close();
                                    
                    sRefno = ConfirmNum();
                    Audit_trail("","1004","MOBILE BANKING","","",getDate(),getTime(),"S",sRefno,iMobileNo,"");
                    ChangeMPIN = "T" + ":" + sRefno;
                }else{
                    Audit_trail("","1004","MOBILE BANKING","","",getDate(),getTime(),"F",0,iMobileNo,"");
                    ChangeMPIN = "F" + ":" + "100400";
                }
                rsrecValidateMPIN.close();
                stmt.close();
                return ChangeMPIN;
         }//try        
          catch(Exception e) {
                return "F" + ":" + e.getMessage();
         }
    }
    
    /**
     * Returns "T:<stored MPIN>" for the phone number; with several matching rows the last row read
     * wins, for both the MPIN and the activation date.
     */
    public static String InquirePin(String EONCustNo, String sMobilePhone_n){
        String InquirePin="";
        String ActDte_d="",sSQLUpdate1,sSQLUpdate2;
        int  sRefno;
        
        try{
                String sSQL = "Select MPIN_c,ActDte_d from MB_MSCustomer where MobilePhone_n=?";
                getMobileConnection();
                PreparedStatement stmt = con.prepareStatement(sSQL);
                stmt.setString(1, sMobilePhone_n);
                ResultSet rsrecInquirePin = stmt.executeQuery();
                int RecordCount= 0;
                
                while(rsrecInquirePin.next()){
                    RecordCount++;
                    InquirePin= "T" + ":" + rsrecInquirePin.getString(1);
                    // ActDte_d starts as "", so the activation stamp below runs only when a
                    // matching row holds SQL NULL in that column.
                    ActDte_d = rsrecInquirePin.getString(2);
                }
                
                if(RecordCount != 0){
                    // A confirmation number is drawn and audited, but the reply carries the MPIN,
                    // not this number.
                    sRefno = ConfirmNum();
                    rsrecInquirePin.close();
                    Audit_trail("","1003","MOBILE BANKING","","",getDate(),getTime(),"S",sRefno,sMobilePhone_n,"");
                    
                    //Check if ActDte_d == null then update with the current date & time
                    if(ActDte_d == null){ 
                        // Customer and product rows are keyed by "PG" plus the phone, so "0917..."
                        // becomes "PG0917..."; this also changes what the catch block records if a
                        // later step throws.
                        sMobilePhone_n = "PG" + sMobilePhone_n;
                        // Both conditions must hold, so an EONCustNo that does not match leaves
                        // the customer row unchanged while the product rows below are still
                        // stamped.
                        sSQLUpdate1 = "Update MB_MSCustomer set ActDte_d=?, ActTme_d=? Where EONCustNo_n=? and MBCustNo_n=?";
                        PreparedStatement stmtUpdate1 = con.prepareStatement(sSQLUpdate1);
                        stmtUpdate1.setString(1, getDate());
                        stmtUpdate1.setString(2, getTime());
                        stmtUpdate1.setString(3, EONCustNo);
                        stmtUpdate1.setString(4, sMobilePhone_n);
                        stmtUpdate1.execute();
                        stmtUpdate1.close();
                        
                        sSQLUpdate2 = "Update MB_MSProduct set ActDte_d=?, ActTme_d=? Where  MBCustNo_n=?";
                        PreparedStatement stmtUpdate2 = con.prepareStatement(sSQLUpdate2);
                        stmtUpdate2.setString(1, getDate());
                        stmtUpdate2.setString(2, getTime());
                        stmtUpdate2.setString(3, sMobilePhone_n);
                        stmtUpdate2.execute();
                        stmtUpdate2.close();
                      }
                       
                }else{
                    rsrecInquirePin.close();
                    Audit_trail("","1003","MOBILE BANKING","","",getDate(),getTime(),"F",0,sMobilePhone_n,"");
                    InquirePin= "F" + ":" + "100300";
                }
                stmt.close();
          }//try        
          catch(Exception e) {
              Audit_trail("","1003","MOBILE BANKING","","",getDate(),getTime(),"F",0,sMobilePhone_n,"");
              InquirePin= "F" + ":" + e.getMessage();
          }
        // Single exit point: every branch, including the catch, sets InquirePin before reaching
        // here.
        return InquirePin;
    }
    
    /**
     * Inserts one row into the audit table through eonCon; any exception, including a null
     * connection, is swallowed, so callers' replies never depend on the audit succeeding.
     */
    private static void Audit_trail(String Acctnmbr,String Trancode, String Institution, String AcctnmbrTo, String Amount,String Datestamp,String Timestamp, String Replycode, int ConfirmationNum, String Referencenum,String SCharge){

        try{
            getEonConnection();
            String sSQL = "INSERT INTO Audit_Trail (Acctnmbr, Trancode, Institution, AcctnmbrTo, Amount, Datestamp, Timestamp, Replycode, ConfirmationNum, Referencenum) VALUES " +
                            "(?,?,?,?,?,?,?,?,?,?)";
                     
                     PreparedStatement stmtUpdate = eonCon.prepareStatement(sSQL);
                     stmtUpdate.setString(1, Acctnmbr);
                     stmtUpdate.setString(2, Trancode);
                     stmtUpdate.setString(3, Institution);
                     stmtUpdate.setString(4, AcctnmbrTo);
                     stmtUpdate.setString(5, Amount);
                     // Columns 6 and 7 take the current date and time at insert, in the same
                     // formats as getDate and getTime.
                     stmtUpdate.setString(6, getDate());
                     stmtUpdate.setString(7, getTime());
                     stmtUpdate.setString(8, Replycode);
                     // The integer is stored as text; failures pass 0.
                     stmtUpdate.setString(9, String.valueOf(ConfirmationNum));
                     stmtUpdate.setString(10, Referencenum);
                     stmtUpdate.execute();
                     stmtUpdate.close();
           }//try        
           catch(Exception e) {
              }
    
    }

     //----------------- Confirmation from database--------------//      
     private static synchronized int ConfirmNum(){
         // Reads the stored counter, adds one, writes it back and returns it: a stored 41 gives
         // 42. Synchronization keeps two threads in this process from getting the same number
         // between the read and the write.
         try{
            int Int_Number=0;
            String Str_SQL="SELECT cast(Confirmation_Num as integer)as Confirmation_Num FROM ConfirmationNum_tbl";
            Statement stmt = con.createStatement();
            ResultSet Rs = stmt.executeQuery(Str_SQL);
        // With several rows the last one read decides; with none, the result stays 0 and the
        // update changes nothing.
        while(Rs.next()){
            Int_Number=Rs.getInt("Confirmation_Num");
            Int_Number=Int_Number + 1;
        }
        Rs.close();
        stmt.close();
        
        Statement stmtUpdate = con.createStatement();
        // The value is an int, so concatenating it into the statement adds only digits.
        stmtUpdate.execute("UPDATE ConfirmationNum_tbl SET Confirmation_Num=" + Int_Number);
        stmtUpdate.close();
        
        return Int_Number;
        }
        catch(Exception e) {
             e.printStackTrace();
             // 0 on error is the same value that the failure paths audit.
             return 0;
             }
    }

     // Get Time Format.
     public static String getTime(){
         // A new formatter is built on each call because SimpleDateFormat instances are not
         // thread-safe; 24-hour clock, so 2:05:00 pm gives "14:05:00".
         DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
         java.util.Date date = new java.util.Date();
         return dateFormat.format( date );
     }
    // Get DATE Format.
    public static String getDate(){
        // Month comes first, then day, then a four-digit year, separated by hyphens.
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        java.util.Date date = new java.util.Date();
        return dateFormat.format( date );
    }
    
    //Force to Change MPIN if MPIN is just reset
    public static String RequiredChangeMPIN(String Mpin, String iMobileNo){
        // Sets a new MPIN for any registered phone without checking the current one; it shares
        // code 1004 and reply "F:100400" with ChangeMPIN.
        String sSQL;
        try{
             //Force to Change MPIN if MPIN is just reset
            sSQL = "Select * from MB_MSCustomer where MobilePhone_n=?";
            
             // Opens con here as well, because ConfirmNum below relies on it.
             getMobileConnection();
             PreparedStatement stmt = con.prepareStatement(sSQL);
             stmt.setString(1, iMobileNo);
             ResultSet rsrecValidateMPIN = stmt.executeQuery();
             
             int RecordCount= 0;

                while(rsrecValidateMPIN.next()){
                    RecordCount++;
                }  
                stmt.close();
                
             // Any existing row for the phone allows the MPIN to be overwritten.
             if(RecordCount!=0){
                rsrecValidateMPIN.close();
                String sSQLUpdate = "Update MB_MSCustomer set MPIN_c=? Where MobilePhone_n=?";
                PreparedStatement stmtUpdate = con.prepareStatement(sSQLUpdate);
                stmtUpdate.setString(1, Mpin);
                stmtUpdate.setString(2, iMobileNo);
                stmtUpdate.execute();
                stmtUpdate.close();
                
                int sRefno;
                sRefno = ConfirmNum();
                Audit_trail("","1004","MOBILE BANKING","","",getDate(),getTime(),"S",sRefno,iMobileNo,"");
                return "T" + ":" + sRefno;
             }else{
                rsrecValidateMPIN.close();
                Audit_trail("","1004","MOBILE BANKING","","",getDate(),getTime(),"F",0,iMobileNo,"");
                return "F" + ":" + "100400";
             }

         }//try        
          catch(Exception e) {
             Audit_trail("","1004","MOBILE BANKING","","",getDate(),getTime(),"F",0,iMobileNo,"");
             return "F" + ":" + e.getMessage();
         }
    }
    
    //List account labels with the last 6 digits of each account number
    public static String GetAccountList(String iMobileNo){
        // Builds a comma-separated list of "label-last six digits" entries for the phone's
        // products, returning "T:<list>" or "F:CELPHONE NO. NOT REGISTER".
        String sSQL;
        String AccountList = "";
        String GetAccountList;
        int startInt = 0;

        try{
            // Joins customer to product on MBCustNo_n, so a phone with a customer row but no
            // products also counts as not registered.
            sSQL = "Select B.AcctLabel_c,B.AcctNo_n from MB_MSCustomer A,MB_MSProduct B where A.MBCustNo_n=B.MBCustNo_n and A.MobilePhone_n=?";
            
             getMobileConnection();
             PreparedStatement stmt = con.prepareStatement(sSQL);
             stmt.setString(1, iMobileNo);
             ResultSet rsrecGetListAcct = stmt.executeQuery();

             
             int RecordCount= 0;

                while(rsrecGetListAcct.next()){
                    RecordCount++;
                     // For account "1234567890", startInt is 10 - 6 = 4 and substring(4) gives
                     // "567890"; an account number shorter than six characters makes startInt
                     // negative, substring throws, and the catch returns an "F:" message.
                     startInt = rsrecGetListAcct.getString(2).trim().length() - 6;
                    
                    if (AccountList.length() == 0){
                        AccountList = rsrecGetListAcct.getString(1).trim() + "-" + rsrecGetListAcct.getString(2).trim().substring(startInt);
                    }else{
                         // With a label "Savings" and the number above already in the list, a
                         // second row adds ",Checking-xxxxxx" after "Savings-567890".
                         AccountList = AccountList.trim() + "," + rsrecGetListAcct.getString(1).trim() + "-" + rsrecGetListAcct.getString(2).trim().substring(startInt);
                    }
                }
                
                if (RecordCount == 0){         
                    GetAccountList = "F" + ":" + "CELPHONE NO. NOT REGISTER";
                }else{
                    GetAccountList = "T" + ":" + AccountList ;
                }
                rsrecGetListAcct.close();
                stmt.close();
                
            
                return GetAccountList;

         }//try        
          catch(Exception e) {
              // Only the error path writes an audit row, under code 1004; successful and
              // unregistered lookups are not audited.
              Audit_trail("","1004","MOBILE BANKING","","",getDate(),getTime(),"F",0,iMobileNo,"");
              return "F" + ":" + e.getMessage();
         }
    }
}
