package com.example.phonesensor;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int blue_0061b0 = 2131034146;
        public static final int nav_default_color = 2131034674;
        public static final int nav_selected_color = 2131034675;
        public static final int purple_200 = 2131034686;
        public static final int purple_500 = 2131034687;
        public static final int purple_700 = 2131034688;
        public static final int teal_700 = 2131034702;
        public static final int white = 2131034708;
        public static final int white_F0F0F0 = 2131034709;

        private color() {
        }
    }

    public static final class drawable {
        public static final int aa = 2131165191;
        public static final int aa_1 = 2131165192;
        public static final int airplane = 2131165272;
        public static final int begin = 2131165275;
        public static final int bottom_nav_color_selector = 2131165276;
        public static final int button = 2131165285;
        public static final int button_unselected = 2131165286;
        public static final int company = 2131165287;
        public static final int data = 2131165288;
        public static final int drops = 2131165294;
        public static final int finger = 2131165295;
        public static final int home = 2131165296;
        public static final int ic_launcher_background = 2131165299;
        public static final int ic_launcher_foreground = 2131165300;
        public static final int ir = 2131165308;
        public static final int jd = 2131165309;
        public static final int key = 2131165310;
        public static final int more = 2131165329;
        public static final int progressbar_style = 2131165353;
        public static final int seekbar_background = 2131165354;
        public static final int seekbar_stytle = 2131165355;
        public static final int setting = 2131165356;
        public static final int spectest = 2131165357;
        public static final int step11 = 2131165358;
        public static final int step12 = 2131165359;
        public static final int step21 = 2131165360;
        public static final int step22 = 2131165361;
        public static final int step31 = 2131165362;
        public static final int step32 = 2131165363;
        public static final int step33 = 2131165364;
        public static final int user = 2131165369;
        public static final int wx = 2131165370;
        public static final int youxiang = 2131165371;

        private drawable() {
        }
    }

    public static final class id {
        public static final int FragmentContainer_RealTimeDetection = 2131230725;
        public static final int RealTimeDetection_Chart = 2131230728;
        public static final int SpecTest_progressBar = 2131230734;
        public static final int btn_CheckDatabase = 2131230823;
        public static final int btn_CollectData_no_sample = 2131230824;
        public static final int btn_CollectData_sample = 2131230825;
        public static final int btn_CreateDatabase = 2131230826;
        public static final int btn_IntelligentRecognition = 2131230827;
        public static final int btn_NewTest_ammonia_nitrogen = 2131230828;
        public static final int btn_NewTest_init = 2131230829;
        public static final int btn_NewTest_no_sample = 2131230830;
        public static final int btn_NewTest_phosphate = 2131230831;
        public static final int btn_NewTest_sample = 2131230832;
        public static final int btn_NextStep = 2131230833;
        public static final int btn_QualityControl_compare = 2131230834;
        public static final int btn_QualityControl_test1 = 2131230835;
        public static final int btn_QualityControl_test2 = 2131230836;
        public static final int btn_RealTimeDetection_NoSample = 2131230837;
        public static final int btn_RealTimeDetection_Quit = 2131230838;
        public static final int btn_RealTimeDetection_Sample = 2131230839;
        public static final int btn_SaveCollectedData = 2131230840;
        public static final int btn_ShowDetectResult_Init = 2131230841;
        public static final int btn_ShowDetectResult_chooseDirSaveData = 2131230842;
        public static final int btn_ShowDetectResult_cognize = 2131230843;
        public static final int btn_ShowDetectResult_continueTest = 2131230844;
        public static final int btn_SpecTest = 2131230845;
        public static final int btn_SpecTest_init = 2131230846;
        public static final int btn_SpecTest_no_sample = 2131230847;
        public static final int btn_SpecTest_sample = 2131230848;
        public static final int btn_TrainModel = 2131230849;
        public static final int btn_add_label = 2131230850;
        public static final int btn_ammonia_nitrogen = 2131230851;
        public static final int btn_browsefileExported = 2131230852;
        public static final int btn_continuetest = 2131230853;
        public static final int btn_lg = 2131230854;
        public static final int btn_login = 2131230855;
        public static final int btn_newTest_NextStep = 2131230856;
        public static final int btn_newTest_Recognize = 2131230857;
        public static final int btn_newtest = 2131230858;
        public static final int btn_permanganate = 2131230859;
        public static final int btn_phosphate = 2131230860;
        public static final int btn_privacy_policy = 2131230861;
        public static final int btn_realTimeDetection = 2131230862;
        public static final int btn_recognition = 2131230863;
        public static final int btn_reg = 2131230864;
        public static final int btn_remove_label = 2131230865;
        public static final int btn_reset = 2131230866;
        public static final int btn_selectedfileSaved = 2131230867;
        public static final int btn_settings = 2131230868;
        public static final int btn_startCollectData = 2131230869;
        public static final int btn_user_agreement = 2131230870;
        public static final int chart = 2131230882;
        public static final int chart_newTest = 2131230883;
        public static final int chart_showDetectResult = 2131230884;
        public static final int chart_spectest = 2131230885;
        public static final int clearButton = 2131230895;
        public static final int collectData_overlayView = 2131230902;
        public static final int collectData_surfaceView = 2131230903;
        public static final int containerTutorial = 2131230909;
        public static final int deviceAddressText = 2131230933;
        public static final int deviceListView = 2131230934;
        public static final int deviceNameText = 2131230935;
        public static final int deviceStatusText = 2131230936;
        public static final int editText_label = 2131230958;
        public static final int et_accounte = 2131230965;
        public static final int et_input = 2131230966;
        public static final int et_pwd = 2131230967;
        public static final int forget_pwd = 2131230987;
        public static final int fragmentOfSelectModel_container = 2131230988;
        public static final int fragment_QualityControl_result = 2131230989;
        public static final int fragment_container = 2131230990;
        public static final int fragment_container2 = 2131230991;
        public static final int fragment_container_drawdata = 2131230992;
        public static final int fragment_drawdata = 2131230994;
        public static final int item_home = 2131231028;
        public static final int item_more = 2131231029;
        public static final int listView_labels = 2131231042;
        public static final int nav_bottom = 2131231100;
        public static final int navigation_jd = 2131231110;
        public static final int newTest_fragment_container_drawData = 2131231114;
        public static final int newTest_overlayView = 2131231115;
        public static final int newTest_progressBar = 2131231116;
        public static final int newTest_surfaceView = 2131231117;
        public static final int overlayView = 2131231131;
        public static final int overlayView_RealTimeDetection = 2131231132;
        public static final int overlayView_correct = 2131231133;
        public static final int permission_explain_overlay = 2131231147;
        public static final int permission_explain_text = 2131231148;
        public static final int permission_explain_title = 2131231149;
        public static final int progressBar = 2131231153;
        public static final int radioGroup_selectDataType = 2131231157;
        public static final int radioGroup_selectModel = 2131231158;
        public static final int radio_ammonia_nitrogen_model = 2131231159;
        public static final int radio_intensity_data = 2131231160;
        public static final int radio_permanganate_model = 2131231161;
        public static final int radio_phosphate_model = 2131231162;
        public static final int radio_spec_data = 2131231163;
        public static final int rbtn_agree = 2131231165;
        public static final int responseLabel = 2131231167;
        public static final int responseScrollView = 2131231168;
        public static final int responseText = 2131231169;
        public static final int scanButton = 2131231181;
        public static final int seekBar1 = 2131231198;
        public static final int seekBar_data_count = 2131231199;
        public static final int sendCommandButton = 2131231203;
        public static final int showDetectResult_fragment_container_drawData = 2131231208;
        public static final int spec_chart = 2131231221;
        public static final int surfaceView = 2131231244;
        public static final int surfaceView_RealTimeDetection = 2131231245;
        public static final int surfaceView_correct = 2131231246;
        public static final int switch_data = 2131231247;
        public static final int t2 = 2131231248;
        public static final int textView_number_of_CollectData = 2131231274;
        public static final int text_Privacy = 2131231275;
        public static final int text_ServiceAgreement = 2131231276;
        public static final int textview_QualityControl_result = 2131231286;
        public static final int textview_RealTimeDetection_ServerResponse = 2131231287;
        public static final int textview_Result = 2131231288;
        public static final int textview_SpecTest_show_progress = 2131231289;
        public static final int textview_newTest_show_progress = 2131231290;
        public static final int textview_selecte = 2131231291;
        public static final int textview_showDetectResult_ServerResponse = 2131231292;
        public static final int textview_showDetectResult_model = 2131231293;
        public static final int textview_showResult = 2131231294;
        public static final int textview_show_collectdata_Info = 2131231295;
        public static final int textview_show_progress = 2131231296;
        public static final int tv_1 = 2131231313;
        public static final int tv_2 = 2131231314;
        public static final int tv_3 = 2131231315;
        public static final int tv_data_type = 2131231316;
        public static final int vp = 2131231330;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_check_database = 2131427356;
        public static final int activity_collect_data = 2131427357;
        public static final int activity_create_database = 2131427358;
        public static final int activity_intelligent_recognition = 2131427359;
        public static final int activity_main = 2131427360;
        public static final int activity_new_test = 2131427361;
        public static final int activity_new_test_model_select = 2131427362;
        public static final int activity_quality_control = 2131427363;
        public static final int activity_real_time_detection = 2131427364;
        public static final int activity_show_detect_result = 2131427365;
        public static final int activity_spectest = 2131427366;
        public static final int activity_train_model = 2131427367;
        public static final int correct1 = 2131427368;
        public static final int fragment_chart = 2131427385;
        public static final int fragment_create_database = 2131427386;
        public static final int fragment_home = 2131427387;
        public static final int fragment_model_selection = 2131427388;
        public static final int fragment_more = 2131427389;
        public static final int fragment_signalchart = 2131427390;
        public static final int fragment_spec_chart = 2131427391;
        public static final int fragment_user = 2131427392;
        public static final int permission_explain_overlay = 2131427445;
        public static final int popup_layout = 2131427446;
        public static final int storagepermission_explain = 2131427450;
        public static final int tutorial_dialog_3 = 2131427467;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu = 2131492866;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int hello_blank_fragment = 2131689513;
        public static final int home = 2131689515;
        public static final int init = 2131689517;
        public static final int more = 2131689564;
        public static final int nextstep = 2131689603;
        public static final int nextstep_btn1 = 2131689604;
        public static final int nextstep_btn2 = 2131689605;
        public static final int nextstep_btn3 = 2131689606;
        public static final int nextstep_btn4 = 2131689607;
        public static final int no_sample = 2131689608;
        public static final int sample = 2131689614;
        public static final int setting = 2131689616;
        public static final int user = 2131689618;

        private string() {
        }
    }

    public static final class style {
        public static final int BottomNavigationViewStyle = 2131755281;
        public static final int Theme_PhoneSensor = 2131755582;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int network_security_config = 2131886082;

        private xml() {
        }
    }
}
