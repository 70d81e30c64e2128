package com.britelin.plugin;

/**
 * Base class for components that are not loaded from a plugin.
 */
abstract class ComponentBase extends Component {
    
    /**
     * Built without a plugin argument, for components registered directly.
     */
    ComponentBase(final String name, final Class api, final String features) {
        super(name, api, features);
    }
    
}
