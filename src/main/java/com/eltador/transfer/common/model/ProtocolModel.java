/*
 * Holds one message as a direction string plus a Content of optional fields. Neither class has
 * setters; Builder writes the private fields directly, which Java allows for a class nested in the
 * same top-level class. Builder makes the model and its Content once and links them in its
 * constructor, so each setter call fills that same Content. build() returns that same object on
 * every call, so setter calls made after build() change a model already handed out.
 */
package com.eltador.transfer.common.model;

import java.util.ArrayList;

/**
 * The message that travels between server and client as JSON: its direction
 * (EltadorSocketConfig.Communicate) and its content.
 */
public class ProtocolModel {

    private String communicate;
    private Content content;

    public String getCommunicate() {
        return communicate;
    }

    public Content getContent() {
        return content;
    }

    public static class Content {
        private String type;
        private String key;
        private String state;
        private String errorCode;
        /**
         * action is a primitive int, so a message built without action() carries 0.
         */
        private int action;
        /**
         * value stays null unless value() is called, and Builder stores the given list itself, so
         * later changes to that list show in the model.
         */
        private ArrayList<String> value;

        public String getType() {
            return type;
        }

        public String getKey() {
            return key;
        }

        public String getState() {
            return state;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public int getAction() {
            return action;
        }

        public ArrayList<String> getValue() {
            return value;
        }
    }

    public static class Builder {
        private final ProtocolModel model = new ProtocolModel();
        private final Content content = new Content();

        public Builder(String communicate) {
            model.communicate = communicate;
            model.content = content;
        }

        public Builder type(String type) {
            content.type = type;
            return this;
        }

        public Builder key(String key) {
            content.key = key;
            return this;
        }

        public Builder state(String state) {
            content.state = state;
            return this;
        }

        public Builder errorCode(String errorCode) {
            content.errorCode = errorCode;
            return this;
        }

        public Builder action(int action) {
            content.action = action;
            return this;
        }

        public Builder value(ArrayList<String> value) {
            content.value = value;
            return this;
        }

        public ProtocolModel build() {
            return model;
        }
    }
}
