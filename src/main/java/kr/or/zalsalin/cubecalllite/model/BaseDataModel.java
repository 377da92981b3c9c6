/*
 * Abstract Serializable base for data models, carrying a shared three-value enum for Y, N and D
 * codes.
 */
package kr.or.zalsalin.cubecalllite.model;

import java.io.Serializable;

/**
 * Model 을 상속받을 모델의 Base
 */
public abstract class BaseDataModel implements Serializable {

    public static enum ENUM_TYPE_YND {
        Y("Y"),
        N("N"),
        D("D");

        private String value = null;

        private ENUM_TYPE_YND(String s) {
            this.value = s;
        }

        /**
         * Matching is exact and case-sensitive because equals is called on each constant's value;
         * null, "y" or any other string returns null rather than throwing.
         */
        public static ENUM_TYPE_YND getTypeFromValue(String s) {
            if (ENUM_TYPE_YND.Y.getValue().equals(s)) {
                return ENUM_TYPE_YND.Y;
            }

            if (ENUM_TYPE_YND.N.getValue().equals(s)) {
                return ENUM_TYPE_YND.N;
            }

            if (ENUM_TYPE_YND.D.getValue().equals(s)) {
                return ENUM_TYPE_YND.D;
            }

            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A fixed UID keeps serialized forms of this class readable after compatible changes to it.
     */
    private static final long serialVersionUID = 4125571513735101251L;
    
}
