/*
 * Glide module that sets one builder option, the decode format, and registers no extra components.
 */
package astral.projection.essentials.dubapps;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

@Override
public void applyOptions(android.content.Context context, GlideBuilder builder) {
	// Decode images as ARGB_8888
	builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
}

@Override
public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
}

}
