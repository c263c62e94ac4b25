/*
 * Enumerates the kinds of login account. Each constant carries a `Group` and a platform string.
 * The group decides the API name returned by `getApi` and whether `getSocialType` answers.
 * `fromString` parses text case-insensitively, with aliases. `fromAccountType` gives the string
 * written as the `account_type` parameter. `fromAccountTypeInt` gives a fixed numeric code for
 * each constant.
 */
package com.caltanix.sdk.account;

import java.util.Locale;

public enum CGAccountType {

    /**
     * Express
     */
    Express(Group.Express),

    /**
     * Email
     */
    Email(Group.Email),

    /**
     * Mobile
     */
    Mobile(Group.Mobile),

    /**
     * CGID
     */
    Cgid(Group.Social, "cgid"),

    /**
     * Facebook
     */
    Facebook(Group.Social, "fb"),

    /**
     * Naver
     */
    Naver(Group.Social, "naver"),

    /**
     * Google
     */
    Google(Group.Social, "google"),

    /**
     * Google PGS
     */
    Googlepgs(Group.Social, "google-pgs"),

    /**
     * Twitter
     */
    Twitter(Group.Social, "twitter"),

    /**
     * Cache
     */
    Cache(Group.Cache, "cache"),

    /**
     * Huawei
     */
    Huawei(Group.Social, "huawei"),

    /**
     * Platform
     */
    Platform(Group.Platform, "platform"),

    /**
     * Wechat
     */
    WeChat(Group.Social, "wx"),

    /**
     * TapTap
     */
    TapTap(Group.Social, "taptap"),
    /**
     * QQ login
     */
    QQ(Group.Social, "qq"),
    /**
     * cn-media login
     */
    CNMedia(Group.CNMEDIA, "cn-media");

    /**
     * Several constants share one group. For example, all eleven `Social` constants answer
     * `getApi` with "login_with_sns".
     */
    private final Group group;
    /**
     * This is the short platform tag, such as "fb" for `Facebook`. It is "fp" for the three
     * constants built without one.
     */
    private final String platform;

    /**
     * Used only by `Express`, `Email` and `Mobile`. All three get the platform "fp".
     */
    CGAccountType(Group group) {
        this.group = group;
        this.platform = "fp";
    }

    CGAccountType(Group group, String platform) {
        this.group = group;
        this.platform = platform;
    }

    public Group getGroup() {
        return this.group;
    }

    /**
     * The name comes from the group, not the constant. For example, `Email` and `Mobile` both give
     * "signin", `Platform` gives "express_signin" like `Express`, and `Cache` gives
     * "login_with_sns" like the social constants.
     */
    public String getApi() {
        return group.api;
    }

    /**
     * This returns the enum name only for the `Social` group, e.g. `Facebook` gives "Facebook".
     * `Cache` returns null even though it shares the social API name, because it has its own
     * group.
     */
    public String getSocialType() {
        if (group.equals(Group.Social)) {
            return name();
        }
        return null;
    }

    /**
     * This returns the stored tag as is. `Express`, `Email` and `Mobile` therefore all answer
     * "fp", so the tag alone does not tell those three apart.
     */
    public String getSocialPlatform() {
        return platform;
    }

    /**
     * Matching ignores case, whatever the device's locale, and accepts aliases, for example "fb" or
     * "facebook" both give Facebook. Null or unknown input returns null.
     */
    public static CGAccountType fromString(String type) {
        if (type == null) return null;
        switch (type.toLowerCase(Locale.ROOT)) {
            case "express":
                return Express;
            case "email":
                return Email;
            case "mobile":
                return Mobile;
            case "cgid":
                return Cgid;
            case "facebook":
            case "fb":
                return Facebook;
            case "naver":
                return Naver;
            case "google":
                return Google;
            // Both the platform tag and the lowercased enum name are accepted here, as with "wx"
            // and "wechat" for `WeChat`.
            case "google-pgs":
            case "googlepgs":
                return Googlepgs;
            case "twitter":
                return Twitter;
            case "cache":
                return Cache;
            case "huawei":
                return Huawei;
            case "wx":
            case "wechat":
                return WeChat;
            case "platform":
                return Platform;
            case "taptap":
                return TapTap;
            case "qq":
                return QQ;
            case "cn-media":
                return CNMedia;
        }
        return null;
    }

    /**
     * Converts the CGAccountType to its string form for the account_type parameter.
     *
     * @param accountType account type
     * @return the string equivalence of the CGAccountType
     */
    public static String fromAccountType(CGAccountType accountType) {
        // A null type gives a null string, not an exception.
        if (accountType == null) {
            return null;
        }
        switch (accountType) {
            case Express:
                // The first three constants return their lowercased name rather than their "fp"
                // tag, e.g. `Email` gives "email". Lowercasing uses the device default locale.
                return Express.name().toLowerCase(Locale.getDefault());
            case Email:
                return Email.name().toLowerCase(Locale.getDefault());
            case Mobile:
                return Mobile.name().toLowerCase(Locale.getDefault());
            // The social, platform and channel constants return their platform tag, e.g.
            // `Googlepgs` gives "google-pgs", which `fromString` maps back to `Googlepgs`.
            case Facebook:
                return Facebook.getSocialPlatform();
            case Platform:
                return Platform.getSocialPlatform();
            case Huawei:
                return Huawei.getSocialPlatform();
            case Cgid:
                return Cgid.getSocialPlatform();
            case Naver:
                return Naver.getSocialPlatform();
            case Google:
                return Google.getSocialPlatform();
            case Googlepgs:
                return Googlepgs.getSocialPlatform();
            case Twitter:
                return Twitter.getSocialPlatform();
            case WeChat:
                return WeChat.getSocialPlatform();
            case QQ:
                return QQ.getSocialPlatform();
            case TapTap:
                return TapTap.getSocialPlatform();
            case CNMedia:
                return CNMedia.getSocialPlatform();
            // `Cache` has no string form and returns null, the same result as the unreachable
            // default.
            case Cache:
            default:
                return null;
        }
    }
    /**
     * The numbers are fixed codes that are not in declaration order, e.g. `Mobile` is 7 and
     * `Cache` is 11. The switch has no null guard, so a null argument throws
     * `NullPointerException`. All sixteen constants have a case, so -1 appears only if a constant
     * is added without one.
     */
    public static int fromAccountTypeInt(CGAccountType accountType) {
        switch (accountType) {
            case Express:
                return 0;
            case Email:
                return 1;
            case Facebook:
                return 2;
            case WeChat:
                return 4;
            case Mobile:
                return 7;
            case Naver:
                return 9;
            case Google:
                return 10;
            case Twitter:
                return 13;
            case Platform:
                return 14;
            case Huawei:
                return 15;
            case Cgid:
                return 16;
            case Googlepgs:
                return 17;
            case QQ:
                return 18;
            case TapTap:
                return 19;
            case CNMedia:
                return 20;
            case Cache:
                return 11;
            default:
                return -1;
        }
    }


    /**
     * Each group stores the single string that `getApi` returns for every constant in it. Three of
     * the seven strings are shared by more than one group.
     */
    public enum Group {
        Express("express_signin"),
        Email("signin"),
        Mobile("signin"),
        Social("login_with_sns"),
        Platform("express_signin"),
        CNMEDIA("login_with_channel"),
        Cache("login_with_sns");

        private final String api;

        Group(String api) {
            this.api = api;
        }
    }
}
