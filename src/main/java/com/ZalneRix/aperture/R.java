package com.ZalneRix.aperture;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int staticSplashScreenBackgroundColor = 0x7f010000;

        private color() {
        }
    }

    public static final class id {
        public static final int LinearLayout1 = 0x7f020000;
        public static final int __arcore_cancelButton = 0x7f020001;
        public static final int __arcore_continueButton = 0x7f020002;
        public static final int __arcore_messageText = 0x7f020003;
        public static final int erCameraAccessDeniedText = 0x7f020004;
        public static final int erPermissionCancelButton = 0x7f020005;
        public static final int erPermissionDenied = 0x7f020006;
        public static final int erPermissionProgressBar = 0x7f020007;
        public static final int erPermissionRetryButton = 0x7f020008;
        public static final int erPermissionTrying = 0x7f020009;
        public static final int erPermissionsDetail = 0x7f02000a;
        public static final int erPermissionsRelativeLayout = 0x7f02000b;
        public static final int unitySurfaceView = 0x7f02000c;

        private id() {
        }
    }

    public static final class layout {
        public static final int __arcore_education = 0x7f030000;
        public static final int erpermissionsactivity = 0x7f030001;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 0x7f040000;
        public static final int app_icon_round = 0x7f040001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int keep_arcore = 0x7f050000;

        private raw() {
        }
    }

    public static final class string {
        public static final int FreeformWindowOrientation_landscape = 0x7f060000;
        public static final int FreeformWindowOrientation_portrait = 0x7f060001;
        public static final int FreeformWindowSize_maximize = 0x7f060002;
        public static final int FreeformWindowSize_phone = 0x7f060003;
        public static final int FreeformWindowSize_tablet = 0x7f060004;
        public static final int __arcore_cancel = 0x7f060005;
        public static final int __arcore_continue = 0x7f060006;
        public static final int __arcore_install_app = 0x7f060007;
        public static final int __arcore_install_feature = 0x7f060008;
        public static final int __arcore_installing = 0x7f060009;
        public static final int app_name = 0x7f06000a;
        public static final int erAgeCheck = 0x7f06000b;
        public static final int erAgeCheckFailMessage = 0x7f06000c;
        public static final int erAgeCheckFailTitle = 0x7f06000d;
        public static final int erAudioPermissionDetail = 0x7f06000e;
        public static final int erAudioPermissionRequired = 0x7f06000f;
        public static final int erBoringLegalBit = 0x7f060010;
        public static final int erCameraPermissionDetail = 0x7f060011;
        public static final int erCameraPermissionRequired = 0x7f060012;
        public static final int erCancel = 0x7f060013;
        public static final int erCountry = 0x7f060014;
        public static final int erDateOfBirth = 0x7f060015;
        public static final int erDevicePermissionsFail = 0x7f060016;
        public static final int erDownloadingLabel = 0x7f060017;
        public static final int erExternalStoragePermissionDetail = 0x7f060018;
        public static final int erExternalStoragePermissionRequired = 0x7f060019;
        public static final int erFileNotSupported = 0x7f06001a;
        public static final int erFreeSpaceRequest = 0x7f06001b;
        public static final int erInvalidURL = 0x7f06001c;
        public static final int erLegalText = 0x7f06001d;
        public static final int erMediaSaved = 0x7f06001e;
        public static final int erNonUS = 0x7f06001f;
        public static final int erNotSet = 0x7f060020;
        public static final int erOK = 0x7f060021;
        public static final int erOver13 = 0x7f060022;
        public static final int erOver15 = 0x7f060023;
        public static final int erOver16 = 0x7f060024;
        public static final int erOver18 = 0x7f060025;
        public static final int erOver21 = 0x7f060026;
        public static final int erPhotoInGallery = 0x7f060027;
        public static final int erPleaseCheckWifi = 0x7f060028;
        public static final int erRetry = 0x7f060029;
        public static final int erSaveButton = 0x7f06002a;
        public static final int erSavedLabel = 0x7f06002b;
        public static final int erSaving = 0x7f06002c;
        public static final int erShareButton = 0x7f06002d;
        public static final int erShareGifUsing = 0x7f06002e;
        public static final int erShareImageUsing = 0x7f06002f;
        public static final int erUS = 0x7f060030;
        public static final int erUnableToDownload = 0x7f060031;
        public static final int erUnableToSave = 0x7f060032;
        public static final int erUnder13 = 0x7f060033;
        public static final int erUnsupportedFile = 0x7f060034;
        public static final int erValueNotURL = 0x7f060035;
        public static final int game_view_content_description = 0x7f060036;
        public static final int vuforia_share_chooser_title = 0x7f060037;

        private string() {
        }
    }

    public static final class style {
        public static final int BaseUnityTheme = 0x7f070000;
        public static final int UnityThemeSelector = 0x7f070001;
        public static final int UnityThemeSelector_Translucent = 0x7f070002;

        private style() {
        }
    }

    public static final class xml {
        public static final int filepaths = 0x7f080000;

        private xml() {
        }
    }
}
