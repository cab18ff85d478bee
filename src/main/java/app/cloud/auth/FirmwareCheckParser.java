package app.cloud.auth;

import app.common.util.text.LogHelper;

import c.d.a.b.d.m.u;
import c.d.d.j_2;

import com.hp.models.cloudservicemodel.FirmwareCheckJSON;

import java.lang.reflect.Type;

public class FirmwareCheckParser {

    public FirmwareCheckJSON parseFirmwareCheck(String response) {
        FirmwareCheckJSON firmwareCheckJSON = null;
        try {
            j_2 mapper = new j_2();
            firmwareCheckJSON = (FirmwareCheckJSON) u.a(FirmwareCheckJSON.class).cast(mapper.a(response, (Type) FirmwareCheckJSON.class));
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.newBuilder("parseFirmwareCheckResponse.Exception = "), "UpdateService");
            return null;
        }

        return firmwareCheckJSON;
    }
}
