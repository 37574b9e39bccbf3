/*
 * Builds the JSON message strings of the protocol and turns such strings back into ProtocolModel
 * objects. Fixed messages are built once, when the class is loaded, by filling a
 * ProtocolModel.Builder seeded with "request" or "response" and passing the model through encode.
 * Messages that carry data are built on each call by the static factory methods, which put their
 * arguments into the model's value list in a fixed order. decode reverses encode, and
 * ProtocolParse uses it on incoming text.
 */
package com.eltador.transfer.common.protocol;

import android.support.annotation.NonNull;

import com.eltador.sdk.library.utils.JsonUtils;
import com.eltador.sdk.library.utils.StringUtils;
import com.eltador.transfer.common.EltadorSocketConfig;
import com.eltador.transfer.common.ErrorCode;
import com.eltador.transfer.common.model.ProtocolModel;

/**
 * Implementing the EltadorSocketConfig interfaces lets the code use their constants, such as OPEN
 * and CLOSE, without qualification.
 */
public class Protocol implements
        EltadorSocketConfig.ProtocolType, EltadorSocketConfig.ProtocolKey, EltadorSocketConfig.ProtocolState,
        EltadorSocketConfig.Communicate, EltadorSocketConfig.Action {
    /**
     * Each constant is an encoded string fixed at class initialisation, so sending it needs no
     * further serialisation.
     */
    public static final String PING             = encode(new ProtocolModel.Builder("request").type("ping").build());
    public static final String PANG             = encode(new ProtocolModel.Builder("response").type("pang").build());

    /**
     * Carries only a type and no state, key or value.
     */
    public static final String CLIENT_EXIT      = encode(new ProtocolModel.Builder("request").type("type_client_exit").build());

    /**
     * The restart messages pair a type with a state, while the device-config request sets only a
     * type.
     */
    @Deprecated public static final String GET_DEVICES_CONFIG = encode(new ProtocolModel.Builder("request").type("type_get_devices_config").build());
    @Deprecated public static final String ADAS_RESTART    = encode(new ProtocolModel.Builder("request").type("adas").state("restart_adas").build());
    @Deprecated public static final String DMS_RESTART     = encode(new ProtocolModel.Builder("request").type("dms").state("restart_dms").build());

    /**
     * The calibration family shares one type and differs only in state, so a receiver must read
     * both fields to tell them apart.
     */
    public static final String DMS_CALIBRATION_START                = encode(new ProtocolModel.Builder("request").type("dms_calibration").state("start").build());
    @Deprecated public static final String DMS_CALIBRATION_FINISH           = encode(new ProtocolModel.Builder("request").type("dms_calibration").state("finish").build());
    @Deprecated public static final String DMS_CALIBRATION_IS_FINISHED      = encode(new ProtocolModel.Builder("request").type("dms_calibration").state("is_finished").build());
    @Deprecated public static final String DMS_CALIBRATION_CANCEL           = encode(new ProtocolModel.Builder("request").type("dms_calibration").state("cancel").build());
    @Deprecated public static final String DMS_CALIBRATION_IS_CANCELED      = encode(new ProtocolModel.Builder("request").type("dms_calibration").state("is_canceled").build());
    @Deprecated public static final String DMS_CALIBRATION_CRASH            = encode(new ProtocolModel.Builder("request").type("dms_calibration").state("crash").build());
    @Deprecated public static final String DMS_IS_CALIBRATED                = encode(new ProtocolModel.Builder("request").type("dms_calibration").state("is_calibrated").build());
    @Deprecated public static final String DMS_IS_NOT_CALIBRATE             = encode(new ProtocolModel.Builder("request").type("dms_calibration").state("is_not_calibrate").build());
    @Deprecated public static final String DMS_START_IMAGE_RECEIVE          = encode(new ProtocolModel.Builder("request").type("dms_image_receive").state("start").build());
    /**
     * Identical to DMS_START_IMAGE_RECEIVE except for an errorCode of the literal text "success",
     * not a numeric code.
     */
    @Deprecated public static final String DMS_START_IMAGE_RECEIVE_SUCCESS  = encode(new ProtocolModel.Builder("request").errorCode("success").type("dms_image_receive").state("start").build());

    @Deprecated public static final String CALIBRATION_START                = encode(new ProtocolModel.Builder("request").type("calibration").state("start").build());
    @Deprecated public static final String CALIBRATION_FINISH               = encode(new ProtocolModel.Builder("request").type("calibration").state("finish").build());
    @Deprecated public static final String CALIBRATION_IS_FINISHED          = encode(new ProtocolModel.Builder("request").type("calibration").state("is_finished").build());
    @Deprecated public static final String CALIBRATION_CANCEL               = encode(new ProtocolModel.Builder("request").type("calibration").state("cancel").build());
    @Deprecated public static final String CALIBRATION_IS_CANCELED          = encode(new ProtocolModel.Builder("request").type("calibration").state("is_canceled").build());
    @Deprecated public static final String CALIBRATION_CRASH                = encode(new ProtocolModel.Builder("request").type("calibration").state("crash").build());
    @Deprecated public static final String IS_CALIBRATED                    = encode(new ProtocolModel.Builder("request").type("calibration").state("is_calibrated").build());
    @Deprecated public static final String IS_NOT_CALIBRATE                 = encode(new ProtocolModel.Builder("request").type("calibration").state("is_not_calibrate").build());
    /**
     * The page messages set a key instead of a state, so state is never given to the builder for
     * them.
     */
    @Deprecated public static final String CALIBRATION_PAGE_TWO             = encode(new ProtocolModel.Builder("request").type("calibration").key("page_two").build());
    @Deprecated public static final String CALIBRATION_PAGE_THREE           = encode(new ProtocolModel.Builder("request").type("calibration").key("page_three").build());
    @Deprecated public static final String START_IMAGE_RECEIVE              = encode(new ProtocolModel.Builder("request").type("image_receive").state("start").build());
    /**
     * Same pattern as the DMS variant: the image-receive start request plus errorCode "success".
     */
    @Deprecated public static final String START_IMAGE_RECEIVE_SUCCESS      = encode(new ProtocolModel.Builder("request").errorCode("success").type("image_receive").state("start").build());

    /**
     * Warning messages use a key to name the source, such as left_line, car or pedestrian, and a
     * state for stop, start or notices.
     */
    @Deprecated public static final String LEFT_LINE_WARN_STOP  = encode(new ProtocolModel.Builder("request").type("warning").key("left_line").state("stop").build());
    @Deprecated public static final String RIGHT_LINE_WARN_STOP = encode(new ProtocolModel.Builder("request").type("warning").key("right_line").state("stop").build());
    @Deprecated public static final String CAR_WARN_STOP        = encode(new ProtocolModel.Builder("request").type("warning").key("car").state("stop").build());
    @Deprecated public static final String CAR_NOTICES          = encode(new ProtocolModel.Builder("request").type("warning").key("car").state("notices").build());
    @Deprecated public static final String PEDESTRIANALARM      = encode(new ProtocolModel.Builder("request").type("warning").key("pedestrian").state("start").build());
    @Deprecated public static final String AUDIO_ALARM          = encode(new ProtocolModel.Builder("request").type("warning").key("audio_alarm").state("start").build());

    @Deprecated public static String GET_WARN_STATUS = encode(new ProtocolModel.Builder("request").type("type_get_warn_status").build());

    /**
     * Serialises through JsonUtils and reads no static field of this class, which is why the field
     * initialisers above can call it before its declaration.
     */
    public static String encode(ProtocolModel protocolModel) {
        return JsonUtils.encode(protocolModel);
    }

    /**
     * Inverse of encode. ProtocolParse calls it once per incoming string and passes the result
     * unchanged to its callbacks.
     */
    public static ProtocolModel decode(String protocol) {
        return JsonUtils.decodeFormat(protocol, ProtocolModel.class);
    }

    public static String requestConnect(@NonNull String user_id, String check_code) {
        return encode(new ProtocolModel.Builder("request").type("type_client_connect").value(StringUtils.toArrayList(new String[]{user_id, check_code})).build());
    }

    /**
     * The int is turned into its decimal text, so 0 becomes "0".
     */
    public static String responseConnect(int errorCode) {
        return encode(new ProtocolModel.Builder("response").type("type_client_connect").errorCode(String.valueOf(errorCode)).build());
    }

    /**
     * Sends a success response whose value list holds the four status strings in argument order:
     * regist_id, adasCal, dmsCal, cfgStatus.
     */
    @Deprecated public static String sendStatus(String regist_id, String adasCal, String dmsCal, String cfgStatus) {
        return encode(new ProtocolModel.Builder("response").type("type_dev_status_sync").errorCode(String.valueOf(ErrorCode.SUCCESS.getCode())).value(StringUtils.toArrayList(new String[]{regist_id, adasCal, dmsCal, cfgStatus})).build());
    }

    /**
     * The overload with a config payload is marked with state "get" and carries cfgJson as the
     * only value entry.
     */
    @Deprecated public static String sendConfig(int errorCode, @NonNull String cfgJson) {
        return encode(new ProtocolModel.Builder("response").type("type_dev_config").state("get").errorCode(String.valueOf(errorCode)).value(StringUtils.toArrayList(new String[]{cfgJson})).build());
    }

    /**
     * The overload without a payload is marked with state "set" and carries only the error code.
     */
    @Deprecated public static String sendConfig(int errorCode) {
        return encode(new ProtocolModel.Builder("response").type("type_dev_config").state("set").errorCode(String.valueOf(errorCode)).build());
    }

    /**
     * The "on" message carries action OPEN and the light state as a single decimal string in the
     * value list.
     */
    @Deprecated public static String sendTurnLightOnInfo(int turnLightState) {
        return encode(new ProtocolModel.Builder("request").type("turn_light_info").state("get").action(OPEN).value(StringUtils.toArrayList(new String[]{String.valueOf(turnLightState)})).build());
    }

    /**
     * The "off" message carries action CLOSE and has no value list.
     */
    @Deprecated public static String sendTurnLightOffInfo() {
        return encode(new ProtocolModel.Builder("request").type("turn_light_info").state("get").action(CLOSE).build());
    }
}
