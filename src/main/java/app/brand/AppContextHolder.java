package app.brand;

import com.hp.wearable_template_app.WearableTemplateApplication;

/**
 * Keeps the application passed at construction in a final field.
 */
public class AppContextHolder implements c.d.a.b.i.a_2.a_3 {
    public final WearableTemplateApplication application;

    public AppContextHolder(WearableTemplateApplication application) {
        this.application = application;
    }
}
