/** Tests draw with Android's own graphics, as the start command does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package gr.zalratro.forecast.widget;

import org.robolectric.annotation.GraphicsMode;
