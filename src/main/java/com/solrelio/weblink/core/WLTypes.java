/*
 * Shared constants for WebLink: numeric command IDs grouped by feature, frame encoding flags,
 * image format codes, media virtual keys, data availability codes, vehicle data attribute names,
 * and app IDs, URI schemes and extra keys. Every command ID listed here is below
 * FIRST_USER_COMMAND_ID (256), and no two command IDs share a value. All values also fit in the
 * short IDs that WLScenarioConnection uses as handler keys. The class has no state and no methods.
 */
package com.solrelio.weblink.core;

public final class WLTypes
{
	// Command Id types 
	public static final int FIRST_USER_COMMAND_ID                       = 256;
	/**
	 * This is a network port number, not a command ID, even though it sits in the command ID
	 * group.
	 */
	public static final int SERVER_DEFAULT_BROADCAST_PORT               = 51729;
	
	// System command IDs
	public static final int MOUSE_COMMAND_ID                            = 0x10;
	/**
	 * The input commands take the consecutive values 0x10 to 0x15.
	 */
	public static final int KEYBOARD_COMMAND_ID                         = 0x11;
	public static final int BROWSER_COMMAND_ID                          = 0x12;
	public static final int SHOW_KEYBOARD_COMMAND_ID                    = 0x13;
	public static final int HIDE_KEYBOARD_COMMAND_ID                    = 0x14;
	public static final int WAIT_INDICATOR_COMMAND_ID                   = 0x15;
	public static final int IDENTITY_COMMAND_ID                         = 0x80;
	public static final int APP_CATALOG_COMMAND_ID                      = 0x81;
	/**
	 * The request and response pairs use consecutive values, response being request plus one:
	 * 0xC0/0xC1, 0xA0/0xA1 and 0xB0/0xB1.
	 */
	public static final int CLIENT_ACTION_REQUEST_COMMAND_ID            = 0xC0;
	public static final int CLIENT_ACTION_RESPONSE_COMMAND_ID           = 0xC1;	
	public static final int ACCESS_POINT_INFO_COMMAND_ID                = 0xA0;
	public static final int HOST_INFO_COMMAND_ID                        = 0xA1;
	/**
	 * 0xB0 and 0xB1 are also the values of VK_MEDIA_NEXT_TRACK and VK_MEDIA_PREV_TRACK below, so
	 * compare a value only against constants of the matching kind.
	 */
	public static final int HID_REQUEST_COMMAND_ID                      = 0xB0;
	public static final int HID_STATUS_COMMAND_ID                       = 0xB1;
	
	// Screen streaming command IDs
	public static final int FILL_RECTANGLE_COMMAND_ID                   = 0x01;
    /**
     * The streaming IDs are not contiguous (0x01, 0x20, 0x21, 0x30), and the order in which they
     * are declared is not their numeric order.
     */
    public static final int RECONNECT_COMMAND_ID                        = 0x30;
    public static final int VIDEO_CONFIG_COMMAND_ID                     = 0x20;
    public static final int VIDEO_CONTROL_COMMAND_ID                    = 0x21;


    
    // Application Services
	public static final int APPSERVICES_FIND_SERVICE_COMMAND            = 0x60;
	public static final int APPSERVICES_DESCRIPTOR_COMMAND              = 0x61;
	public static final int APPSERVICES_REQUEST_COMMAND                 = 0x62;
	public static final int APPSERVICES_RESPONSE_COMMAND                = 0x63;
	public static final int APPSERVICES_CANCEL_REQUEST_COMMAND          = 0x64;
	public static final int APPSERVICES_REGISTER_NOTIFICATION           = 0x65;
	/**
	 * 0x67 is declared before 0x66; the group covers 0x60 to 0x69 and 0x70 to 0x73, with 0x6A to
	 * 0x6F unused.
	 */
	public static final int APPSERVICES_SERVICE_NOTIFICATION            = 0x67;
	public static final int APPSERVICES_UNREGISTER_NOTIFICATION         = 0x66;
	public static final int APPSERVICES_REGISTER_SERVICE                = 0x68;
	public static final int APPSERVICES_UNREGISTER_SERVICE              = 0x69;
	public static final int APPSERVICES_UNREGISTER_STATUS_NOTIFICATION  = 0x71;
	public static final int APPSERVICES_REGISTER_STATUS_NOTIFICATION    = 0x70;
	public static final int APPSERVICES_SERVICE_STATUS_NOTIFICATION     = 0x72;
	public static final int APPSERVICES_FIND_SERVICE_BY_PROTOCOL_COMMAND= 0x73;
	
	// Audio
	public static final int AUDIO_DATA_COMMAND_ID                        = 0x45;
	public static final int PAUSE_AUDIO_COMMAND_ID                       = 0x46;
	/**
	 * SET_FPS takes 0x47 inside the audio block, and the audio IDs 0x43 to 0x47 and 0x52 to 0x55
	 * interleave with the misc IDs 0x40 to 0x4C and 0x50 to 0x51. Check both groups before adding
	 * an ID in the 0x40 to 0x55 range.
	 */
	public static final int SET_FPS_COMMAND_ID                           = 0x47;
	public static final int START_AUDIO_COMMAND_ID                       = 0x43;
	public static final int STOP_AUDIO_COMMAND_ID                        = 0x44;
	public static final int AUDIO_CHAN_CONFIG_COMMAND_ID                 = 0x52;
	public static final int START_AUDIO_CHAN_COMMAND_ID                  = 0x53;
	public static final int STOP_AUDIO_CHAN_COMMAND_ID                   = 0x54;
	public static final int AUDIO_CHAN_DATA_COMMAND_ID                   = 0x55;
	
	// Vehicle data
	public static final int REQUEST_VS_DATA_COMMAND_ID					 = 0x90;
	/**
	 * The vehicle data IDs take the consecutive values 0x90 to 0x93.
	 */
	public static final int VS_DATA_CONFIG_COMMAND_ID                    = 0x91;
	public static final int VEHICLE_DATA_COMMAND_ID						 = 0x92;
	public static final int SET_VEHICLE_DATA_COMMAND_ID					 = 0x93;
	
	
	// Misc commands
	public static final int SCROLL_UPDATE_COMMAND_ID                     = 0x41;
    public static final int SETUP_SCROLL_COMMAND_ID                      = 0x40;
    public static final int SET_CURRENT_APP_COMMAND_ID                   = 0x42;
	public static final int CLIENT_FEATURES_COMMAND                      = 0x4B;
	public static final int FRAME_DIAGNOSTIC_COMMAND                     = 0x4A;
	public static final int SYNC_SESSION_TIME                            = 0x49;
	public static final int TOUCH_COMMAND_ID                             = 0x48;
	public static final int PING_COMMAND_ID                            	 = 0x4C;
	public static final int CLOSE_VIRTUAL_CONNECTION_COMMAND             = 0x50;
	public static final int VIRTUAL_CONNECTION_DATA_COMMAND              = 0x51;
	/**
	 * These are priorities, not command IDs. MIN and MAX alias the ends, so a range check is MIN
	 * to MAX inclusive, that is 0 to 2.
	 */
	public static final int NOTIFICATION_PRIORITY_LOW                    = 0;
	public static final int NOTIFICATION_PRIORITY_NORMAL                 = 1;
	public static final int NOTIFICATION_PRIORITY_HIGH                   = 2;
	public static final int NOTIFICATION_PRIORITY_MIN                    = NOTIFICATION_PRIORITY_LOW;
	public static final int NOTIFICATION_PRIORITY_MAX                    = NOTIFICATION_PRIORITY_HIGH;
	
	// Logging
	public static final int LOGGER_CONTROL_COMMAND_ID                    = 0xF0;
	public static final int LOGGER_RESPONSE_COMMAND_ID                   = 0xF1;
	public static final int LOGGER_MESSAGE_COMMAND_ID                    = 0xF2;
	public static final int LOGGER_POLL_COMMAND_ID                       = 0xF3;
		
	// used for define the capture frames encoding
	public static final int FRAME_ENCODING_NONE                          = 0x0;
	/**
	 * Each encoding is a distinct bit, so encodings can be combined into a mask; for example H264
	 * combined with XOR gives 0x6, and NONE is 0.
	 */
	public static final int FRAME_ENCODING_DEFAULT                       = 0x1;
	public static final int FRAME_ENCODING_H264                          = 0x2;
	public static final int FRAME_ENCODING_XOR                           = 0x4;
	public static final int FRAME_ENCODING_RGB                           = 0x8;
	public static final int FRAME_ENCODING_YUV                           = 0x10;
	
	/**
	 * This has the same value, 0x1, as FRAME_ENCODING_DEFAULT, so the two cannot be told apart if
	 * they are stored in the same field.
	 */
	public static final int FRAME_ENCODING_I420                          = 0x1;
	
    /**
     * The image formats are short codes 4 to 7.
     */
    public static final short IMAGE_FORMAT_RGB32                         = 4;
    public static final short IMAGE_FORMAT_ARGB32                        = 5;
    public static final short IMAGE_FORMAT_ARGB32_PREMUL                 = 6;
    public static final short IMAGE_FORMAT_RGB16                         = 7;
  
    
    // Virtual keys
    public static final int VK_MEDIA_NEXT_TRACK                          = 0xB0;
    /**
     * The media keys take the consecutive values 0xB0 to 0xB3.
     */
    public static final int VK_MEDIA_PREV_TRACK                          = 0xB1;
    public static final int VK_MEDIA_STOP                                = 0xB2;
    public static final int VK_MEDIA_PLAY_PAUSE                          = 0xB3;
	
	// HID app names
	public static final String KB_CLIENT_SIDE_ID = "defaultID";
	
	/**
	 * Availability codes run from 101 to 107: 101 is available, 102 is unavailable, and every
	 * value from 103 upward is a kind of not supported.
	 */
	public static final int DATA_AVAILABILITY_AVAILABE = 101;
	public static final int DATA_AVAILABILITY_UNAVAILABE = 102;
	public static final int DATA_AVAILABILITY_NOT_SUPPORTED = 103;
	public static final int DATA_AVAILABILITY_NOT_SUPPORTED_YET = 104;
	public static final int DATA_AVAILABILITY_NOT_SUPPORTED_SECURITY_POLICY = 105;
	public static final int DATA_AVAILABILITY_NOT_SUPPORTED_BUSINESS_POLICY = 106;
	public static final int DATA_AVAILABILITY_NOT_SUPPORTED_OTHER = 107;
	
	/**
	 * The attribute keys are plain lowercase strings, so lookups by key are case-sensitive.
	 */
	public static final String VEHICLEDATA_ATTRIBUTE_LOCATION =  "location";
	public static final String VEHICLEDATA_ATTRIBUTE_TIME 	  =  "time";
	public static final String VEHICLEDATA_ATTRIBUTE_SPEED 	  =  "speed";
	public static final String VEHICLEDATA_ATTRIBUTE_LATITUDE =  "latitude";
	public static final String VEHICLEDATA_ATTRIBUTE_LONGITUDE = "longitude";
	public static final String VEHICLEDATA_ATTRIBUTE_ALTITUDE = "altitude";
	public static final String VEHICLEDATA_ATTRIBUTE_HEADING =  "heading";
	public static final String VEHICLEDATA_ATTRIBUTE_DATA = 	  "data";
	public static final String VEHICLEDATA_ATTRIBUTE_DATE = 	  "date";


	/**
	 * This is a dotted app ID, while the entries that follow are scheme prefixes ending in "://".
	 */
	public static final String APP_MIRRORING_ID                          = "com.solrelio.wlcast";
	public static final String APP_MIRRORING_SCHEMA                      = "wlmirror://";
	public static final String HOME_APP_ID                               = "wlhome://";
	public static final String SYSTEM_WEB_APP_ID                         = "wlsystemwebapp://";
	/**
	 * These two strings are extra key names, not schemes.
	 */
	public static final String EXTRA_MIRRORING_LAUNCH_APP_ID             = "mirroring_launch_app_id";
	public static final String EXTRA_MIRRORING_LAUNCH_APP_PARAMS         = "mirroring_launch_app_params";
	
	/**
	 * Both client action constants are scheme prefixes ending in "://".
	 */
	public static final String CLIENT_ACTION_EXIT_SCHEME                 = "wlexit://";
	public static final String CLIENT_ACTION_LAUNCH_APP_SCHEME           = "wlclient://";
	
}
