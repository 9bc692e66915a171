/*
 * SdkRequest calls this on the main thread with the parsed reply.
 */
package cn.elrero.gamesdk.core.internal;

import cn.elrero.gamesdk.core.entity.ResultInfo;

public interface IRequestCallback {
    void onResponse(ResultInfo result);
}
