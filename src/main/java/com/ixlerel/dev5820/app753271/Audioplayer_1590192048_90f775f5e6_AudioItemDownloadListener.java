/*
 * Listens for one AudioItem's download and forwards the result to the activity's static handler;
 * of the status callbacks, only error codes -3 and -1 are kept.
 */
package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590192048_90f775f5e6_AudioItemDownloadListener implements AudioItemDownloader.DownloadListener
{
    final AudioItem item;
    final Audioplayer_1590192048_90f775f5e6 activity;

    Audioplayer_1590192048_90f775f5e6_AudioItemDownloadListener(Audioplayer_1590192048_90f775f5e6 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult result)
    {
        Audioplayer_1590192048_90f775f5e6.handleItemResult(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String error, int errorCode)
    {
        // Other codes are ignored, so lastErrorMessage keeps the last message from one of these
        // two codes.
        if ((errorCode == -3) || (errorCode == -1))
        {
            this.activity.lastErrorMessage = error;
        }
    }
}
