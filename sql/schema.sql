-- EonMobile's tables, with just the columns that its SQL names; runs on SQL Server and on the H2 stand-in.
CREATE TABLE MB_MSCustomer (
    EONCustNo_n varchar(20),
    MBCustNo_n varchar(22),
    MobilePhone_n varchar(20),
    MPIN_c varchar(10),
    ActDte_d varchar(10),
    ActTme_d varchar(8)
);

CREATE TABLE MB_MSProduct (
    MBCustNo_n varchar(22),
    AcctLabel_c varchar(30),
    AcctNo_n varchar(20),
    ActDte_d varchar(10),
    ActTme_d varchar(8)
);

CREATE TABLE ConfirmationNum_tbl (
    Confirmation_Num varchar(10)
);
INSERT INTO ConfirmationNum_tbl (Confirmation_Num) VALUES ('0');

CREATE TABLE Audit_Trail (
    Acctnmbr varchar(20),
    Trancode varchar(10),
    Institution varchar(30),
    AcctnmbrTo varchar(20),
    Amount varchar(20),
    Datestamp varchar(10),
    Timestamp varchar(8),
    Replycode varchar(10),
    ConfirmationNum varchar(10),
    Referencenum varchar(30)
);
