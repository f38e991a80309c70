/*
 * Maps a size code to a size: codes 1 to 5 give 2, -2 gives 4, -3 gives 8, and any other code,
 * including 0 and -1, gives 16.
 */
package com.ss.android.util.codec;

public final class SizeCodeMapper {
    private static int codeToSize(int sizeCode) {
        switch (sizeCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 2;
            case -2:
                return 4;
            case -3:
                return 8;
        }
        return 16;
    }
}
