/*
 * Plain mutable record for one call log entry, filled through its public fields and printed in
 * full by toString.
 */
package kr.or.zalsalin.cubecalllite.model;

import org.jetbrains.annotations.NotNull;

public class CallLogModel {
	public int CDR_SEQ;
	public String START_DATE;
	/**
	 * Nothing in this class keeps START_DATE and START_TIMESTAMP consistent; each is assigned on
	 * its own.
	 */
	public long START_TIMESTAMP;
	public String SRC_NUMBER;
	public String DST_NUMBER;
	public float DURATION;
	public float BILLSEC;
	public String SRC_STATUS;
	public String DST_STATUS;
	public int USER_SEQ;
	public String USER_NAME;
	public String GRADE;
	public String DEPT_NAME;
	public String IMAGE_FILE;
	public String TYPE;
	
	@NotNull
	@Override
	public String toString() {
		// Lists every field in declaration order, so adding a field means adding it here too.
		return "CallLogModel [CDR_SEQ = " + CDR_SEQ
				+ ", START_DATE = " + START_DATE
				+ ", START_TIMESTAMP = " + START_TIMESTAMP
				+ ", SRC_NUMBER = " + SRC_NUMBER
				+ ", DST_NUMBER = " + DST_NUMBER
				+ ", DURATION = " + DURATION
				+ ", BILLSEC = " + BILLSEC
				+ ", SRC_STATUS = " + SRC_STATUS
				+ ", DST_STATUS = " + DST_STATUS
				+ ", USER_SEQ = " + USER_SEQ
				+ ", USER_NAME = " + USER_NAME
				+ ", GRADE = " + GRADE
				+ ", DEPT_NAME = " + DEPT_NAME
				+ ", IMAGE_FILE = " + IMAGE_FILE
				+ ", TYPE = " + TYPE
				+ "]";
	}
}
