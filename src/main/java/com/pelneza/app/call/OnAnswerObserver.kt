/*
 * SDP observer whose callbacks all do nothing, so success and failure alike go unlogged and
 * unhandled.
 */
package com.pelneza.app.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OnAnswerObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
