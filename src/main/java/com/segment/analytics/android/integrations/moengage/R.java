package com.segment.analytics.android.integrations.moengage;

public final class R {
    public static final class string {
        public static final int moe_inbox_name = 0x7f070062;
        public static final int moe_notification_center_empty = 0x7f070063;
    }

    public static final class layout {
        public static final int in_app_template = 0x7f04002b;
        public static final int moe_header_message_button = 0x7f04002d;
        public static final int moe_image_message_button = 0x7f04002e;
        public static final int moe_message_button = 0x7f04002f;
    }

    public static final class integer {
        public static final int notification_type_multiple = 0x7f0d0004;
        public static final int notification_type_single = 0x7f0d0005;
    }

    public static final class id {
        public static final int MOEactionButton = 0x7f0c008a;
        public static final int MOEheaderText = 0x7f0c0088;
        public static final int MOEimage = 0x7f0c008c;
        public static final int MOEmessageText = 0x7f0c0089;
        public static final int MOEviewHolder = 0x7f0c0087;
        public static final int moeCloseButton = 0x7f0c008b;
        public static final int moeDialogParent = 0x7f0c0082;
        public static final int webViewInAppMessaging = 0x7f0c0083;
    }

    public static final class drawable {
        public static final int moe_close = 0x7f0200a9;
    }

    public static final class dimen {
        public static final int horizontal_margin = 0x7f080011;
        public static final int vertical_margin = 0x7f08006d;
    }
}
