package com.brivetor.sybertv.main.util;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;

/**
 * The players' renderers: ExoPlayer's default ones, with extension renderers (the FFmpeg
 * extension's decoders) preferred wherever they are on the class path.
 */
public class FfmpegRenderersFactory extends DefaultRenderersFactory {

    public FfmpegRenderersFactory(Context context) {
        super(context);
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER);
    }
}
