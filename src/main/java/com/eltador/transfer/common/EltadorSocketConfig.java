/*
 * Shared constants and marker annotations for the socket transfer code: direction labels, message
 * type names, states, keys, event codes and integer action codes. Every field sits in an
 * interface, so it is implicitly public static final, and each string or int is a compile-time
 * constant that the compiler copies into the classes that use it; changing a value needs those
 * classes rebuilt. The annotations declare no elements and use CLASS retention, so they only tag a
 * parameter, field or method: they are kept in class files but cannot be read through reflection
 * at runtime. Types and fields marked @Deprecated still compile, but every use of them draws a
 * compiler warning.
 */
package com.eltador.transfer.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only a holder for the nested types below; it declares no fields or methods of its own.
 */
public class EltadorSocketConfig {

    /**
     * Two labels for the direction of a message, one for a request and one for a response.
     */
    public interface Communicate {
        String REQ = "request";
        String RSP = "response";
    }

    /**
     * Declares no elements, so it cannot carry the 100/101 value its comment mentions; it only
     * marks the annotated site as holding such a value.
     */
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
    @Retention(RetentionPolicy.CLASS)
    public @interface EventSound {
        // 值为100、101还是102等等，其中 100表示报警文案，101为小音频
    }

    @Deprecated
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
    @Retention(RetentionPolicy.CLASS)
    public @interface EventInterval {
        // ms

        // 0：极低
        // 1：低
        // 2：中
        // 3：高
        // 4：极高
    }

    /**
     * A marker with no elements, like the annotations above; the value's unit is given by its
     * inner comment.
     */
    @Deprecated
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
    @Retention(RetentionPolicy.CLASS)
    public @interface EventSpeed {
        // km/h
    }

    /**
     * 持续时长
     */
    @Deprecated
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
    @Retention(RetentionPolicy.CLASS)
    public @interface EventDuration {
        // ms
    }

    public interface ProtocolType {
        /**
         * Ping and pang are a separate pair of string values.
         */
        String TYPE_PING = "ping";
        String TYPE_PANG = "pang";
        /**
         * Not deprecated, unlike most entries below.
         */
        String TYPE_CLIENT_EXIT = "type_client_exit";
        /**
         * 另一台设备的App是否处于打开状态
         */
        String TYPE_CLIENT_CONNECT = "type_client_connect";
        @Deprecated
        String TYPE_SYN_DEVICES_CONFIG = "synchro_devices_config";

        // 向Client端发送告警信息
        @Deprecated
        String TYPE_WARNING = "warning";
        // Client向Server获取告警状态[返回TYPE_WARNING]
        @Deprecated
        String TYPE_GET_WARN_STATUS = "type_get_warn_status";
        @Deprecated
        String TYPE_CALIBRATION = "calibration";
        @Deprecated
        String TYPE_IMAGE_RECEIVE = "image_receive";

        @Deprecated
        String TYPE_ADAS = "adas";
        @Deprecated
        String TYPE_DMS = "dms";
        @Deprecated
        String TYPE_USER_SETTING = "user_setting";
        @Deprecated
        String TYPE_ADAS_START_FAILED = "type_adas_start_failed";

        // Server端向Client发请求获取SettingModel
        @Deprecated
        String TYPE_GET_DEVICES_CONFIG = "type_get_devices_config";
        // Client端向Server发生设置目标[SettingModel]
        @Deprecated
        String TYPE_CAMERA_SETTING = "type_camera_setting";
        @Deprecated
        String TYPE_VEHICLE_SETTING = "type_vehicle_setting";

        /**
         * 设备注册
         */
        @Deprecated
        String TYPE_DEV_REGIST = "type_dev_regist";

        /**
         * 设备配置
         */
        @Deprecated
        String TYPE_DEV_CONFIG = "type_dev_config";

        /**
         * 同步运行设备状态
         */
        @Deprecated
        String TYPE_DEV_STATUS_SYNC = "type_dev_status_sync";

        @Deprecated
        String TYPE_DMS_CALIBRATION = "dms_calibration";
        @Deprecated
        String TYPE_DMS_IMAGE_RECEIVE = "dms_image_receive";
        @Deprecated
        String TYPE_EVENT_SOUND_SWITCH = "event_sound_switch";
        @Deprecated
        String TYPE_EVENT_WARNING_INTERVAL = "event_warning_interval";

        /**
         * 转向灯数据信息同步
         */
        @Deprecated
        String TYPE_TURN_LIGHT_INFO = "turn_light_info";

        /**
         * 车速
         * km/h
         */
        @Deprecated
        String TYPE_SPEED = "speed";

        /**
         * 右侧转向灯触发时长
         * t
         */
        @Deprecated
        String TYPE_DURATION = "duration";
    }

    @Deprecated
    public interface ProtocolState {
        String STATE_START = "start";
        String STATE_STOP = "stop";
        String STATE_CANCEL = "cancel";
        String STATE_IS_CANCELED = "is_canceled";
        // 标定状态
        String STATE_IS_CALIBRATED = "is_calibrated";
        String STATE_IS_NOT_CALIBRATE = "is_not_calibrate";
        String STATE_FINISH = "finish";
        String STATE_CRASH = "crash";
        String STATE_IS_FINISHED = "is_finished";

        String STATE_ADAS_RESTART = "restart_adas";
        String STATE_DMS_RESTART = "restart_dms";

        String STATE_NOTICES = "notices";

        String STATE_SET = "set";
        String STATE_GET = "get";
    }

    /**
     * 和profile中的key命名规则保持一致
     */
    @Deprecated
    public interface ProtocolKey {

        /**
         * Constant names and string values do not always match: the camera height key below is
         * "key_camera_y" and the distance-to-front key is "key_camera_z", so lookups must use the
         * value, not the constant name. These first four values are the field names inside the
         * page_two JSON shown below.
         */
        String KEY_LEFT_LINE = "left_line";
        String KEY_RIGHT_LINE = "right_line";
        String KEY_CAR = "car";
        String KEY_PEDESTRIAN = "pedestrian";

        /**
         * The audio alarm and warn time values are the two fields of the page_three JSON.
         */
        String KEY_AUDIO_ALARM = "audio_alarm";

        String KEY_WARN_TIME = "warn_time";

        /**
         * Both of these values keep the "key_" prefix, unlike the page field names above.
         */
        String KEY_LDW_LEVEL = "key_ldw_level";
        String KEY_HMW_SEC = "key_hmw_sec";

        /**
         * {"left_line": true,"right_line" :true,"car" :true,"pedestrian": true}
         */
        String KEY_PAGE_TWO = "page_two";
        /**
         * {"audio_alarm": true,"warn_time": 1}
         */
        String KEY_PAGE_THREE = "page_three";

        /**
         * 安装高度[cm]
         */
        String KEY_CAMERA_HEIGHT = "key_camera_y";
        /**
         * 到车头距离[cm]
         */
        String KEY_CAMERA_HORIZON = "key_camera_z";
        /**
         * 相机俯仰角[°]
         */
        String KEY_CAMERA_PITCH = "key_camera_pitch";
        /**
         * 相机偏航角[°]
         */
        String KEY_CAMERA_YAW = "key_camera_yaw";
        /**
         * 相机翻转角[°]
         */
        String KEY_CAMERA_ROLL = "key_camera_roll";
        /**
         * 车宽[cm]
         */
        String KEY_VEHICLE_WIDTH = "key_vehicle_width";
        /**
         * 后轮位置[cm]
         */
        String KEY_VEHICLE_BACK_AXLE_POS = "key_vehicle_back_wheel_pos";
        /**
         * 轴距[cm]
         */
        String KEY_VEHICLE_WHEEL_BASE = "key_vehicle_wheel_base";
        /**
         * 相机放置位置[mm]
         */
        String KEY_CAMERA_X = "key_camera_x";

        /**
         * 版本号
         */
        String KEY_VERSION_NAME = "key_version_name";
        /**
         * 设备串号
         */
        String KEY_SERIAL_NUMBER = "key_serial_number";
        /**
         * 用户
         */
        String KEY_USER = "key_user";
        /**
         * 车牌号
         */
        String KEY_VEHICLE_NUM = "key_vehicle_num";

        /**
         * 车型/车牌
         */
        String KEY_VEHICLE_TYPE = "key_vehicle_type";
        /**
         * 功能ADAS/DMS
         */
        String KEY_FUCTION = "key_function";
    }

    /**
     * Upper-case event codes; LDW has a plain code plus LEFT and RIGHT variants, and DDW has a
     * plain code plus four direction variants.
     */
    @Deprecated
    public interface EventType {

        // 前碰撞预警
        String TYPE_FCW = "FCW";
        // 车距预警
        String TYPE_HMW = "HMW";
        // 车道偏离预警
        String TYPE_LDW = "LDW";
        // 左侧车道偏离预警
        String TYPE_LDW_LEFT = "LDW_LEFT";
        // 右侧车道偏离预警
        String TYPE_LDW_RIGHT = "LDW_RIGHT";
        // 加速诱导预警
        String TYPE_FVSA = "FVSA";

        // 驾驶分心
        String TYPE_DDW = "DDW";
        // 左看预警
        String TYPE_DDW_LEFT = "DDW_LEFT";
        // 右看预警
        String TYPE_DDW_RIGHT = "DDW_RIGHT";
        // 上看预警
        String TYPE_DDW_UP = "DDW_UP";
        // 下看预警
        String TYPE_DDW_DOWN = "DDW_DOWN";
        // 疲劳驾驶
        String TYPE_DFW = "DFW";
        // 打哈欠
        String TYPE_DYA = "DYA";
        // 打电话
        String TYPE_DCA = "DCA";
        // 抽烟
        String TYPE_DSA = "DSA";
        // 未系安全带
        String TYPE_DAA = "DAA";
    }

    /**
     * Integer action codes; all six values, 1 to 6, are distinct.
     */
    @Deprecated
    public interface Action {
        /**
         * OPEN and CLOSE are 1 and 2; the speed get/set codes follow as 3/4 for the maximum and
         * 5/6 for the minimum.
         */
        int OPEN = 1;
        int CLOSE = 2;

        int ACTION_GET_MAX_SPEED = 3;
        int ACTION_SET_MAX_SPEED = 4;

        int ACTION_GET_MIN_SPEED = 5;
        int ACTION_SET_MIN_SPEED = 6;
    }

}
