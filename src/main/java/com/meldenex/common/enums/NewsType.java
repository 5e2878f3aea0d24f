/*
 * Maps tab codes to types both ways: getCode gives the int, and getNewsType scans values for it.
 */
package com.meldenex.common.enums;

/**
 * The news tabs, each with the code that screens pass around as an int.
 */
public enum NewsType {
    NEWS(0),
    EVENTS(1),
    TUTORIALS(2),
    SHOWCASE(3);

    private final int code;

    NewsType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type with this code; an unknown code gives NEWS.
     */
    public static NewsType getNewsType(int code) {
        for (NewsType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // Code 7 or -1 matches no constant and gives NEWS, so a bad code shows the news tab
        // instead of failing.
        return NEWS;
    }
}
