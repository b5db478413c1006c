package com.linkedin.a.a;

public final class R {

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131755494;
        public static final int update_linkedin_app_cancel = 2131755530;
        public static final int update_linkedin_app_download = 2131755531;
        public static final int update_linkedin_app_message = 2131755532;
        public static final int update_linkedin_app_title = 2131755533;
    }
}
