package cn.pririvo.aitutor;

public final class R {
	
	private R() {
	}
	
	public static final class color {
		
		private color() {
		}		
		
		public static int chat_container = 2130968618;
		
		public static int chat_container_dark = 2130968619;
		
		public static int chat_on_container = 2130968620;
		
		public static int chat_on_container_dark = 2130968621;
		
		public static int chat_on_primary = 2130968622;
		
		public static int chat_on_primary_dark = 2130968623;
		
		public static int chat_outline = 2130968624;
		
		public static int chat_outline_dark = 2130968625;
		
		public static int chat_paper = 2130968626;
		
		public static int chat_paper_dark = 2130968627;
		
		public static int chat_primary = 2130968628;
		
		public static int chat_primary_dark = 2130968629;
		
		public static int chat_surface_high = 2130968630;
		
		public static int chat_surface_high_dark = 2130968631;
		
		public static int chat_surface_low = 2130968632;
		
		public static int chat_surface_low_dark = 2130968633;
		
		public static int service_background = 2130968672;
		
		public static int service_dialogue_student = 2130968673;
		
		public static int service_dialogue_student_outline = 2130968674;
		
		public static int service_dialogue_teacher = 2130968675;
		
		public static int service_dialogue_teacher_outline = 2130968676;
		
		public static int service_notice_background = 2130968677;
		
		public static int service_on_background = 2130968678;
		
		public static int service_primary = 2130968679;
		
		public static int service_profile_background = 2130968680;
		
		public static int service_secondary = 2130968681;
		
		public static int service_surface = 2130968682;
		
		public static int service_surface_container = 2130968683;
	}
	
	public static final class drawable {
		
		private drawable() {
		}		
		
		public static int ic_launcher = 2131099748;
	}
	
	public static final class string {
		
		private string() {
		}		
		
		public static int app_name = 2131427359;
		
		public static int service_exam_answer = 2131427438;
		
		public static int service_exam_blank_count = 2131427439;
		
		public static int service_exam_choose_teacher = 2131427440;
		
		public static int service_exam_confirm = 2131427441;
		
		public static int service_exam_continue = 2131427442;
		
		public static int service_exam_count = 2131427443;
		
		public static int service_exam_count_suffix = 2131427444;
		
		public static int service_exam_count_value = 2131427445;
		
		public static int service_exam_keep_working = 2131427446;
		
		public static int service_exam_paper = 2131427447;
		
		public static int service_exam_question = 2131427448;
		
		public static int service_exam_submit = 2131427449;
		
		public static int service_login_account_notice = 2131427450;
		
		public static int service_review_all_subjects = 2131427451;
		
		public static int service_review_back = 2131427452;
		
		public static int service_review_due = 2131427453;
		
		public static int service_review_due_in = 2131427454;
		
		public static int service_review_empty = 2131427455;
		
		public static int service_review_exam = 2131427456;
		
		public static int service_review_exam_empty = 2131427457;
		
		public static int service_review_exam_generate = 2131427458;
		
		public static int service_review_exam_prompt = 2131427459;
		
		public static int service_review_exam_result = 2131427460;
		
		public static int service_review_exam_scope = 2131427461;
		
		public static int service_review_generate = 2131427462;
		
		public static int service_review_generate_subject = 2131427463;
		
		public static int service_review_knowledge = 2131427464;
		
		public static int service_review_open = 2131427465;
		
		public static int service_review_other_running = 2131427466;
		
		public static int service_review_practice = 2131427467;
		
		public static int service_review_practice_answer = 2131427468;
		
		public static int service_review_practice_failed = 2131427469;
		
		public static int service_review_practice_group = 2131427470;
		
		public static int service_review_practice_hide_answer = 2131427471;
		
		public static int service_review_practice_prompt = 2131427472;
		
		public static int service_review_previous = 2131427473;
		
		public static int service_review_read_failed = 2131427474;
		
		public static int service_review_reading = 2131427475;
		
		public static int service_review_result = 2131427476;
		
		public static int service_review_retry = 2131427477;
		
		public static int service_review_scope_all = 2131427478;
		
		public static int service_review_scope_count = 2131427479;
		
		public static int service_review_scope_unavailable = 2131427480;
		
		public static int service_review_scope_weak = 2131427481;
		
		public static int service_review_subject = 2131427482;
		
		public static int service_review_title = 2131427483;
		
		public static int service_review_today = 2131427484;
		
		public static int startup_error = 2131427486;
		
		public static int startup_retry = 2131427487;
	}
	
	public static final class style {
		
		private style() {
		}		
		
		public static int Theme_HanTutor = 2131493133;
	}
	
	public static final class xml {
		
		private xml() {
		}		
		
		public static int backup_rules = 2131623936;
		
		public static int data_extraction_rules = 2131623937;
		
		public static int file_paths = 2131623938;
	}
}
