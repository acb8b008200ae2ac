/*
 * Collects shared constants: two int codes that tell URL input apart from file-path input, an
 * Instagram post link prefix, key strings for item fields, setting flags and extras, and broadcast
 * action names. The values serve only as identifiers, so every piece of code that matches on one
 * of them must use the same value.
 */
package com.norvirix.free.cm;

public class Const {
    /**
     * TYPE_URL and TYPE_PATH only need to differ from each other, so callers can tell the two
     * kinds of source apart.
     */
    public static final int TYPE_URL = 1;
    public static final int TYPE_PATH = 2;

    public static final String COPY_FROM_INSTAGRAM = "https://www.instagram.com/p/";

    public static final String ID = "id";

    public static final String PROFILE_PIC_URL = "profile_pic_url";
    public static final String USER_NAME = "user_name";
    public static final String LINK_IMAGE = "link_image";
    public static final String LINK_VIDEO = "link_video";
    public static final String PATH_IMAGE = "path_image";
    public static final String PATH_VIDEO = "path_video";
    public static final String LINK_SHARE = "link_share";
    public static final String TIME = "time";

    /**
     * Keys for on/off and first-use flags rather than for item fields.
     */
    public static final String IS_SERVICE_ON = "is_service_on";
    public static final String IS_FIRST_USE = "is_first_use";

    public static final String TYPE_VIDEO = "type_video";
    public static final String DELETE_VIDEO = "delete_video";

    public static final String POSITION = "position";

    public static final String DELETE_INTENT_FILTER = "delete_intent_filter";

    public static final String BROADCAST_SEND_ITEM_SAVE = "broadcast_send_item_save";
    public static final String BROADCAST_SAVE_PATH_VIDEO = "broadcast_save_path_video";
}
