package com.amazon.client.metrics;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int icon=0x7f020000;
	}
	public static final class id {
		public static final int button1=0x7f060002;
		public static final int menu_settings=0x7f060004;
		public static final int metricsButton=0x7f060000;
		public static final int textView1=0x7f060001;
		public static final int textView2=0x7f060003;
	}
	public static final class layout {
		public static final int activity_main=0x7f030000;
	}
	public static final class menu {
		public static final int activity_main=0x7f050000;
	}
	public static final class string {
		public static final int activity_name=0x7f040002;
		public static final int app_desc=0x7f040001;
		public static final int app_name=0x7f040000;
		public static final int click_me=0x7f040006;
		public static final int credentials_error=0x7f04000c;
		public static final int menu_settings=0x7f040003;
		public static final int network_error=0x7f04000b;
		public static final int no_response_error=0x7f040010;
		public static final int no_usable_connection=0x7f04000e;
		public static final int request_failed_error=0x7f04000d;
		public static final int send_metrics=0x7f040005;
		public static final int server_error=0x7f04000a;
		public static final int total_batches_sent_label=0x7f040004;
		public static final int unexpected_error=0x7f04000f;
		public static final int upload_failure=0x7f040009;
		public static final int upload_pending=0x7f040007;
		public static final int upload_success=0x7f040008;
	}
}
