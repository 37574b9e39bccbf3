/*
 * Static entry point that forwards every call to the ServerSocket or ClientSocket singleton
 * returned by getInstance. Server and Client expose the same set of methods, so a caller drives
 * either side the same way: init with a Context, initAddress, initSocket, then sendMsg and
 * callback registration, and finally destroySocket and destroy. The ProtocolModel overload of
 * sendMsg encodes the model with Protocol.encode and passes the resulting string to the String
 * overload. Sending models and sending raw strings therefore go out through one path.
 */
package com.eltador.transfer.common;

import android.content.Context;

import com.eltador.transfer.client.socket.ClientSocket;
import com.eltador.transfer.common.callback.IProtocolModelCallback;
import com.eltador.transfer.common.model.ProtocolModel;
import com.eltador.transfer.common.protocol.Protocol;
import com.eltador.transfer.server.socket.ServerSocket;

/**
 * 如果是通过Socket，不再使用SettingModel数据结构，直接使用profile字段
 * <p>
 * 如果使用接口的，用SettingModel
 */
public class EltadorSocketSDK {

    private static final String TAG = "EltadorSocketSDK";

    /**
     * Every method is static and keeps no state of its own; all state lives in the ServerSocket
     * singleton.
     */
    public static class Server {

        public static void init(Context context) {
            ServerSocket.getInstance().init(context);
        }

        public static void destroy() {
            ServerSocket.getInstance().destroy();
        }

        /**
         * Takes the host and two separate ports, one for sending and one for receiving.
         */
        public static void initAddress(String host, int sendPort, int receivePort) {
            ServerSocket.getInstance().initAddress(host, sendPort, receivePort);
        }

        public static void initSocket() {
            ServerSocket.getInstance().initSocket();
        }

        public static void destroySocket() {
            ServerSocket.getInstance().destroySocket();
        }

        public static void sendMsg(String msg) {
            ServerSocket.getInstance().sendMsg(msg);
        }

        /**
         * Encoding happens here on the caller's thread, before the string is handed on.
         */
        public static void sendMsg(ProtocolModel model) {
            sendMsg(Protocol.encode(model));
        }

        /**
         * Callbacks are stored by the singleton, so they stay registered across init and
         * initSocket calls on this facade.
         */
        public static void registerProtocolModelCallback(IProtocolModelCallback callback) {
            ServerSocket.getInstance().registerProtocolModelCallback(callback);
        }

        public static void unregisterProtocolModelCallback(IProtocolModelCallback callback) {
            ServerSocket.getInstance().unregisterProtocolModelCallback(callback);
        }

        public static void clearProtocolModelCallback() {
            ServerSocket.getInstance().clearProtocolModelCallback();
        }

    }

    /**
     * Mirrors Server exactly but forwards to the ClientSocket singleton, so the two sides keep
     * separate state.
     */
    public static class Client {

        public static void init(Context context) {
            ClientSocket.getInstance().init(context);
        }

        public static void destroy() {
            ClientSocket.getInstance().destroy();
        }

        public static void initAddress(String host, int sendPort, int receivePort) {
            ClientSocket.getInstance().initAddress(host, sendPort, receivePort);
        }

        public static void initSocket() {
            ClientSocket.getInstance().initSocket();
        }

        public static void destroySocket() {
            ClientSocket.getInstance().destroySocket();
        }

        public static void sendMsg(String msg) {
            ClientSocket.getInstance().sendMsg(msg);
        }

        /**
         * Same encode-then-send path as Server.sendMsg(ProtocolModel).
         */
        public static void sendMsg(ProtocolModel model) {
            sendMsg(Protocol.encode(model));
        }

        public static void registerProtocolModelCallback(IProtocolModelCallback callback) {
            ClientSocket.getInstance().registerProtocolModelCallback(callback);
        }

        public static void unregisterProtocolModelCallback(IProtocolModelCallback callback) {
            ClientSocket.getInstance().unregisterProtocolModelCallback(callback);
        }

        public static void clearProtocolModelCallback() {
            ClientSocket.getInstance().clearProtocolModelCallback();
        }

    }

}
