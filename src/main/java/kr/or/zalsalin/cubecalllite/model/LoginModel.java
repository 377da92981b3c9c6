/*
 * Process-wide holder for the signed-in session: tokens, scope, user and department numbers,
 * company code, line number and JTI. getInstance lazily creates one shared object, which the
 * application keeps a reference to at startup. Every field is filled and read through plain
 * setters and getters, with no checks, so values stay null, or 0 for the int fields, until
 * something sets them.
 */
package kr.or.zalsalin.cubecalllite.model;

import org.jetbrains.annotations.NotNull;

public class LoginModel {
    private String ACCESS_TOKEN;
    private String REFRESH_TOKEN;
    private String TOKEN_TYPE;
    private String SCOPE;
    private int USER_SEQ;
    private String COMPANY_CODE;
    private int DEPT_SEQ;
    private String LINE_NUMBER;
    private String JTI;

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares the same
     * field values.
     */
    private static LoginModel instance;

    /**
     * The first call creates the object with all fields unset; later calls return that same object
     * even if its fields were never filled.
     */
    public static LoginModel getInstance() {
        if ( instance == null ) {
            instance = new LoginModel();
        }
        return instance;
    }

    public String getACCESS_TOKEN() {
        return ACCESS_TOKEN;
    }
    public void setACCESS_TOKEN(String ACCESS_TOKEN) {
        this.ACCESS_TOKEN = ACCESS_TOKEN;
    }
    public String getREFRESH_TOKEN() {
        return REFRESH_TOKEN;
    }
    public void setREFRESH_TOKEN(String REFRESH_TOKEN) {
        this.REFRESH_TOKEN = REFRESH_TOKEN;
    }
    public String getTOKEN_TYPE() {
        return TOKEN_TYPE;
    }
    public void setTOKEN_TYPE(String TOKEN_TYPE) {
        this.TOKEN_TYPE = TOKEN_TYPE;
    }
    public String getSCOPE() {
        return SCOPE;
    }
    public void setSCOPE(String SCOPE) {
        this.SCOPE = SCOPE;
    }

    /**
     * Returns 0 until setUSER_SEQ is called, since the int field starts at its default.
     */
    public int getUSER_SEQ() {
        return USER_SEQ;
    }
    public void setUSER_SEQ(int USER_SEQ) {
        this.USER_SEQ = USER_SEQ;
    }

    public String getCOMPANY_CODE() {
        return COMPANY_CODE;
    }
    public void setCOMPANY_CODE(String COMPANY_CODE) {
        this.COMPANY_CODE = COMPANY_CODE;
    }

    /**
     * Like USER_SEQ, this stays 0 until a value is set.
     */
    public int getDEPT_SEQ() {
        return DEPT_SEQ;
    }
    public void setDEPT_SEQ(int DEPT_SEQ) {
        this.DEPT_SEQ = DEPT_SEQ;
    }

    public String getLINE_NUMBER() {
        return LINE_NUMBER;
    }
    public void setLINE_NUMBER(String LINE_NUMBER) {
        this.LINE_NUMBER = LINE_NUMBER;
    }

    public String getJTI() {
        return JTI;
    }
    public void setJTI(String JTI) {
        this.JTI = JTI;
    }

    /**
     * Lists every field, including both tokens, in declaration order.
     */
    @NotNull
    @Override
    public String toString() {
        return "LoginModel [ACCESS_TOKEN = " + ACCESS_TOKEN
                + ", REFRESH_TOKEN = " + REFRESH_TOKEN
                + ", TOKEN_TYPE = " + TOKEN_TYPE
                + ", SCOPE = " + SCOPE
                + ", USER_SEQ = " + USER_SEQ
                + ", COMPANY_CODE = " + COMPANY_CODE
                + ", DEPT_SEQ = " + DEPT_SEQ
                + ", LINE_NUMBER = " + LINE_NUMBER
                + ", JTI = " + JTI
                + "]";
    }
}
