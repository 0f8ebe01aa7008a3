package com.brivitra.patientengagement.core.component;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

/**
 * A singleton class that keeps track of all the components and provides access to them.
 */
public class ComponentAPIProvider {

    /**
     * Created when the class loads. The private constructor keeps this the only instance.
     */
    private static final ComponentAPIProvider sComponentAPIProvider = new ComponentAPIProvider();

    public static ComponentAPIProvider getComponentAPIProvider() { return sComponentAPIProvider; }

    private HashMap<ComponentAPIKey, IComponentAPI> _components = new HashMap<>();

    private ComponentAPIProvider() {}

    /**
     * Register an implementation with given API key.
     */
    public void register(@NonNull ComponentAPIKey apiKey, @NonNull IComponentAPI obj) throws Exception {
        // The duplicate check runs before the null check, so a second registration fails even when
        // obj is null. This class has no way to replace or remove a registration.
        if (_components.containsKey(apiKey)) {
            throw new Exception("An object is already registered for type: " + apiKey);
        }

        if (obj == null) {
            throw new Exception("The object is null");
        }

        _components.put(apiKey, obj);
    }

    /**
     * Given an ComponentAPIKey (i.e. what type of component), this method returns component API for the specified type, typecasted
     * using cls. This way a consumer can omit the typecasting code.
     */
    @Nullable
    public<T extends IComponentAPI> T get(@NonNull ComponentAPIKey apiKey, @NonNull Class<T> cls) {
        if (_components.containsKey(apiKey)) {
            IComponentAPI c = _components.get(apiKey);
            // Returns null both when nothing is registered and when the registered object is not
            // an instance of cls, so callers cannot tell these cases apart.
            if (cls.isInstance(c)) {
                return cls.cast(_components.get(apiKey));
            }
        }
        return null;
    }
}
