// Stand-in for the OPPO game-center SDK: the stand-in reports nothing, so the values are not kept.
package com.nearme.game.sdk.common.model.biz;

import java.util.Map;

public class ReportUserGameInfoParam {

    public ReportUserGameInfoParam(String roleId, String roleName, int roleLevel, String realmId,
                                   String realmName, String chapter, Map<String, Number> extras) {
    }
}
