/*
 * Mutable record for one entry of an organization list that is either a user or a department.
 * IS_USER chooses which group of fields applies, and toString uses it to decide which fields to
 * print. Apart from getINTRO, every accessor stores or returns its field unchanged. The
 * application object holds one of these through setOrganizationModel.
 */
package kr.or.zalsalin.cubecalllite.model;

import org.jetbrains.annotations.NotNull;

public class OrganizationModel {
    // 사용자
    private int USER_SEQ;
    private String USER_ID;
    private String USER_NAME;
    private String GRADE;
    private String EMAIL;
    private String HP_NUMBER;
    private String LINE_NUMBER;
    private String EXTENSION_NUMBER;
    private String INTRO;
    private String IMAGE_FILE;
    private String COMPANY_CODE;
    private String COMPANY_NAME;
    // 부서
    private int DEPT_SEQ;
    /**
     * A department entry uses DEPT_SEQ, PARENT_SEQ and DEPT_NAME; these ints stay 0 until set.
     */
    private int PARENT_SEQ;
    private String DEPT_NAME;
    
    // 구분
    private boolean IS_USER;

    public String getCOMPANY_CODE() {
        return COMPANY_CODE;
    }

    public void setCOMPANY_CODE(String cOMPANY_CODE) {
        COMPANY_CODE = cOMPANY_CODE;
    }

    public String getCOMPANY_NAME() {
        return COMPANY_NAME;
    }

    public void setCOMPANY_NAME(String cOMPANY_NAME) {
        COMPANY_NAME = cOMPANY_NAME;
    }

    public int getUSER_SEQ() {
        return USER_SEQ;
    }

    public void setUSER_SEQ(int uSER_SEQ) {
        USER_SEQ = uSER_SEQ;
    }

    public String getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(String uSER_ID) {
        USER_ID = uSER_ID;
    }

    public String getUSER_NAME() {
        return USER_NAME;
    }

    public void setUSER_NAME(String uSER_NAME) {
        USER_NAME = uSER_NAME;
    }

    public String getGRADE() {
        return GRADE;
    }

    public void setGRADE(String gRADE) {
        GRADE = gRADE;
    }

    public String getEMAIL() {
        return EMAIL;
    }

    public void setEMAIL(String eMAIL) {
        EMAIL = eMAIL;
    }

    public String getHP_NUMBER() {
        return HP_NUMBER;
    }

    public void setHP_NUMBER(String hP_NUMBER) {
        HP_NUMBER = hP_NUMBER;
    }

    public String getLINE_NUMBER() {
        return LINE_NUMBER;
    }

    public void setLINE_NUMBER(String lINE_NUMBER) {
        LINE_NUMBER = lINE_NUMBER;
    }

    public String getEXTENSION_NUMBER() {
        return EXTENSION_NUMBER;
    }

    public void setEXTENSION_NUMBER(String eXTENSION_NUMBER) {
        EXTENSION_NUMBER = eXTENSION_NUMBER;
    }

    /**
     * Replaces a null INTRO with an empty string and stores it, so after the first call the field
     * stays non-null until setINTRO(null) is called again.
     */
    public String getINTRO() {
        if ( INTRO == null ) {
            INTRO = "";
        }
        return INTRO;
    }

    /**
     * Null is accepted here; the next getINTRO call turns it into an empty string.
     */
    public void setINTRO(String iNTRO) {
        INTRO = iNTRO;
    }

    public String getIMAGE_FILE() {
        return IMAGE_FILE;
    }

    public void setIMAGE_FILE(String iMAGE_FILE) {
        IMAGE_FILE = iMAGE_FILE;
    }

    public int getDEPT_SEQ() {
        return DEPT_SEQ;
    }

    public void setDEPT_SEQ(int dEPT_SEQ) {
        DEPT_SEQ = dEPT_SEQ;
    }

    public int getPARENT_SEQ() {
        return PARENT_SEQ;
    }

    public void setPARENT_SEQ(int pARENT_SEQ) {
        PARENT_SEQ = pARENT_SEQ;
    }

    public String getDEPT_NAME() {
        return DEPT_NAME;
    }

    public void setDEPT_NAME(String dEPT_NAME) {
        DEPT_NAME = dEPT_NAME;
    }

    public boolean isIS_USER() {
        return IS_USER;
    }

    public void setIS_USER(boolean iS_USER) {
        IS_USER = iS_USER;
    }

    @NotNull
    @Override
    public String toString() {
        // User entries print user and company fields plus DEPT_NAME, but not DEPT_SEQ or
        // PARENT_SEQ. INTRO is read directly, so if getINTRO has never been called and the field
        // is null, it prints as null rather than empty.
        if (IS_USER) {
            return "OrganizationModel [USER_SEQ = " + USER_SEQ
                    + ", USER_ID = " + USER_ID
                    + ", USER_NAME = " + USER_NAME
                    + ", GRADE = " + GRADE
                    + ", EMAIL = " + EMAIL
                    + ", HP_NUMBER = " + HP_NUMBER
                    + ", LINE_NUMBER = " + LINE_NUMBER
                    + ", EXTENSION_NUMBER = " + EXTENSION_NUMBER
                    + ", INTRO = " + INTRO
                    + ", IMAGE_FILE = " + IMAGE_FILE
                    + ", COMPANY_CODE = " + COMPANY_CODE
                    + ", COMPANY_NAME = " + COMPANY_NAME
                    + ", DEPT_NAME = " + DEPT_NAME
                    + "]";
        } else {
            // Department entries print only the three department fields, so any user fields that
            // happen to be set are left out; for example, with IS_USER false, DEPT_SEQ 3,
            // PARENT_SEQ 1 and DEPT_NAME unset, the output shows DEPT_SEQ = 3, PARENT_SEQ = 1 and
            // DEPT_NAME = null.
            return "OrganizationModel [DEPT_SEQ = " + DEPT_SEQ
                    + ", PARENT_SEQ = " + PARENT_SEQ
                    + ", DEPT_NAME = " + DEPT_NAME
                    + "]";
        }
    }
}
