/*
 * Wraps a server error reply: the message falls back to a localized unexpected-error string when
 * the JSON has no errorMessage, and errorCode defaults to an empty string.
 */
package com.calvalio.CTPM.model.pbsc;

import android.content.Context;

import com.calvalio.CTPM.R;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.json.JSONObject;

@Getter
@EqualsAndHashCode
@ToString
public class PBSCError {
    private String errorMessage;
    private String errorCode;

    public PBSCError(JSONObject object, Context context) {
        errorMessage = object.optString("errorMessage", context.getString(R.string.unexpected_error));
        errorCode = object.optString("errorCode");
    }
}
