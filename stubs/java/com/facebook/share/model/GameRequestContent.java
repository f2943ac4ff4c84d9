// Stand-in for the Facebook SDK 4's com.facebook.share.model.GameRequestContent: a game request,
// kept as the request dialog's parameters (message, to as ids joined by commas, action_type,
// object_id).
package com.facebook.share.model;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

public final class GameRequestContent {
    private final Bundle parameters;

    /**
     * Only SEND and ASKFOR, unlike the SDK's enum, which also has TURN.
     */
    public enum ActionType {
        SEND, ASKFOR
    }

    private GameRequestContent(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return new Bundle(parameters);
    }

    public static class Builder {
        private final Bundle parameters = new Bundle();

        public Builder setMessage(String message) {
            parameters.putString("message", message);
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            parameters.putString("to", TextUtils.join(",", recipients));
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            parameters.putString("action_type", actionType.name().toLowerCase(Locale.ENGLISH));
            return this;
        }

        public Builder setObjectId(String objectId) {
            parameters.putString("object_id", objectId);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(new Bundle(parameters));
        }
    }
}
