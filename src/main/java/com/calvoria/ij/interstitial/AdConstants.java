/*
 * Integer codes for ad content kinds and ad placement categories, grouped into nested holder
 * classes, plus two string constants. Every nested holder has a private constructor, so they only
 * hold constants. The int fields are compile-time constants, which lets the non-static inner
 * classes declare them as static.
 */
package com.calvoria.ij.interstitial;

/**
 * @Description: 广告配置常量
 */
public final class AdConstants {

    public final class AdKind {
        private AdKind() {
        }

        /**
         * 图片类型
         */
        public static final int kindImage = 1;
        /**
         * 视频类型
         */
        public static final int kindVideo = 2;
        /**
         * NativeMediaPaster treats only kindVideo as a video and renders kindNative with its
         * three-image layout.
         */
        public static final int kindNative = 3;
        public static final int kindBanner = 4;
    }

    /**
     * 广告位置常量
     */
    public final class AdPlacement {
        private AdPlacement() {
        }

        public final class SlotType {
            private SlotType() {
            }

            /**
             * NativeMediaPaster passes slot to ADShow, together with groupIndexKey and index 1, to
             * look up both its app ID and its position ID.
             */
            public static final int slot = 5;
        }

        public final class StyleType {
            private StyleType() {
            }

            public static final int styleA = 3;
            public static final int styleB = 6;
        }

        public final class LayoutType {
            private LayoutType() {
            }

            public static final int layoutA = 4;
            public static final int layoutB = 8;
        }

        public final class ModeType {
            private ModeType() {
            }

            public static final int modeA = 8;
        }

        public final class ChannelType {
            private ChannelType() {
            }

            public static final int channelA = 9;
            public static final int channelB = 0x2;
        }

        public final class SourceType {
            private SourceType() {
            }

            public static final int sourceA = 12;
            public static final int sourceB = 11;
            public static final int sourceC = 0x1;
            public static final int sourceD = 7;
        }

        public final class StatusType {
            private StatusType() {
            }

            public static final int statusA = 10;
            public static final int statusB = 0x0;
        }
    }

    public static final String tagPrefix = "gdt_tt_";
    public static final String groupIndexKey = "GroupIndex";
}
