package com.valmevia.xman.wear;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {}

        public static int root = 2131165296;
        public static int statusText = 2131165311;
        public static int setupPanel = 2131165300;
        public static int setupTitle = 2131165302;
        public static int retrySyncButton = 2131165293;
        public static int standaloneButton = 2131165308;
        public static int ergHeartRateButton = 2131165252;
        public static int setupSettingsButton = 2131165301;
        public static int sportPanel = 2131165306;
        public static int sportGrid = 2131165305;
        public static int dashboardPanel = 2131165247;
        public static int phoneConnectionIcon = 2131165289;
        public static int phoneConnectionText = 2131165290;
        public static int wallClockValue = 2131165341;
        public static int dashboardFlipper = 2131165246;
        public static int heartRateArc = 2131165259;
        public static int heartRateValue = 2131165264;
        public static int heartRateCompactValue = 2131165260;
        public static int timeValue = 2131165334;
        public static int stepsValue = 2131165312;
        public static int distanceValue = 2131165250;
        public static int paceValue = 2131165282;
        public static int calorieValue = 2131165240;
        public static int heartRateZoneTimes = 2131165265;
        public static int auxiliaryLabel = 2131165236;
        public static int auxHeartIcon = 2131165234;
        public static int auxHeartRateValue = 2131165235;
        public static int auxClockValue = 2131165233;
        public static int auxActivityIcon = 2131165232;
        public static int activityIcon = 2131165222;
        public static int controlHeartIcon = 2131165243;
        public static int controlHeartRateValue = 2131165244;
        public static int startButton = 2131165310;
        public static int pauseButton = 2131165283;
        public static int stopButton = 2131165313;
        public static int changeModeButton = 2131165241;
        public static int finishPanel = 2131165256;
        public static int finishCountdownText = 2131165255;
        public static int heartRateSourceText = 2131165263;
        public static int saveActivityButton = 2131165297;
        public static int helperButton = 2131165267;
        public static int deleteActivityButton = 2131165248;
        public static int performanceLabel = 2131165287;
        public static int performanceHeartIcon = 2131165286;
        public static int timeHeartIcon = 2131165332;
        public static int timeHeartRateValue = 2131165333;
        public static int performanceClockValue = 2131165285;
        public static int timeClockValue = 2131165331;
        public static int performanceActivityIcon = 2131165284;
        public static int timeActivityIcon = 2131165330;
        public static int averageValue = 2131165237;
        public static int heartRateDurationValue = 2131165261;
        public static int heartRateZoneValue = 2131165266;
        public static int performanceZoneValue = 2131165288;
        public static int ergHeartRateStatusText = 2131165253;
        public static int settingsPanel = 2131165299;
        public static int heartRateSourceButton = 2131165262;
        public static int backButton = 2131165238;
        public static int resetValuesButton = 2131165292;
        public static int exitAppButton = 2131165254;
        public static int settingsBackButton = 2131165298;
        public static int sportTitle = 2131165307;
        public static int sportBackButton = 2131165304;
        public static int activityLogPanel = 2131165226;
        public static int activityLogBackButton = 2131165223;
        public static int activityLogButton = 2131165224;
        public static int activityLogSummary = 2131165227;
        public static int activityLogList = 2131165225;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_action_start = 2131099672;
        public static int ic_action_stop = 2131099673;
        public static int ic_action_pause = 2131099669;
        public static int ic_action_resume = 2131099670;
        public static int ic_action_settings = 2131099671;
        public static int ic_heart_rate = 2131099680;
        public static int ic_phone_link = 2131099683;
        public static int ic_sport_run = 2131099687;
        public static int ic_sport_walk = 2131099689;
        public static int ic_sport_bike = 2131099684;
        public static int ic_sport_ski = 2131099688;
        public static int ic_sport_gym = 2131099685;
        public static int ic_sport_row = 2131099686;
        public static int wear_round_button = 2131099703;
        public static int xman_icon = 2131099704;
        public static int ic_launcher_background = 2131099681;
        public static int ic_launcher_foreground = 2131099682;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131296256;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131427329;
        public static int wear_status_body = 2131427376;
        public static int wear_action_start = 2131427359;
        public static int wear_action_pause = 2131427356;
        public static int wear_action_resume = 2131427357;
        public static int wear_action_stop = 2131427360;
        public static int wear_action_settings = 2131427358;
        public static int wear_phone_connected = 2131427367;
        public static int wear_phone_disconnected = 2131427368;
        public static int wear_metric_time = 2131427366;
        public static int wear_metric_steps = 2131427365;
        public static int wear_metric_distance = 2131427361;
        public static int wear_metric_pace = 2131427363;
        public static int wear_metric_speed = 2131427364;
        public static int wear_metric_heart_rate = 2131427362;
        public static int wear_sport_run = 2131427373;
        public static int wear_sport_walk = 2131427375;
        public static int wear_sport_bike = 2131427370;
        public static int wear_sport_ski = 2131427374;
        public static int wear_sport_gym = 2131427371;
        public static int wear_sport_row = 2131427372;
        public static int wear_selected_sport_default = 2131427369;
    }

    public static final class style {
        private style() {}

        public static int Theme_XManWear = 2131492869;
        public static int WearHeroPrimary = 2131492870;
        public static int WearHeroSecondary = 2131492871;
        public static int WearMetricValue = 2131492875;
        public static int WearMetricLabel = 2131492873;
        public static int WearMetricTile = 2131492874;
        public static int WearPrimaryButton = 2131492876;
        public static int WearSecondaryButton = 2131492878;
        public static int WearRoundIconButton = 2131492877;
        public static int WearSportButton = 2131492879;
        public static int WearHint = 2131492872;
    }
}
