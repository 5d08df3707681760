/*
 * A command carrying a duration and an SLEVEL, where each SLEVEL pairs an sLevel code with a
 * cLevel value read through getCLevel.
 */
package com.baidu.hi.eapp.entity;

public class SetLogLevelEntity extends CommandEntity {

    private int duration;

    private SLEVEL sLevel;

    public enum SLEVEL {
        S_INFO(0, 4),
        S_DEBUG(10, 2),
        S_LOG(20, 8),
        S_ERROR(30, 16),
        S_FATAL(40, 16);

        /**
         * The codes run from 0 to 40 in steps of 10, in declaration order.
         */
        final int sLevel;

        final int cLevel;

        SLEVEL(int sLevel, int cLevel) {
            this.sLevel = sLevel;
            this.cLevel = cLevel;
        }

        int getSLevel() {
            return this.sLevel;
        }

        public int getCLevel() {
            return this.cLevel;
        }

        /**
         * Looks up by sLevel only: 20 gives S_LOG with cLevel 8, while an unlisted value such as
         * 15 falls back to S_FATAL, whose cLevel of 16 equals S_ERROR's.
         */
        public static SLEVEL parseBySLevel(int deviceVersion) {
            for (SLEVEL item : SLEVEL.values()) {
                if (item.getSLevel() == deviceVersion) {
                    return item;
                }
            }
            return SLEVEL.S_FATAL;
        }

    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public SLEVEL getSLevel() {
        return sLevel;
    }

    public void setSLevel(SLEVEL sLevel) {
        this.sLevel = sLevel;
    }


    @Override
    public String toString() {
        return "SetLogLevelEntity [duration=" + duration + ", sLevel="
                + sLevel + "]";
    }

}
