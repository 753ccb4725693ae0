/*
 * The outcome passed alongside a RenderState in stateUpdated: success or one of three error kinds.
 */
package com.obtazo.nmh.streaminglib;

public enum ResultState {
    Success,Error, Error_LimitationOfRender, Error_NeedRedirect
}
