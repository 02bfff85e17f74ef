// Stand-in for the Pangle ad SDK (an ad service, not rebuilt here): only the members this app calls.
package com.bytedance.sdk.openadsdk;

public class FilterWord {
    private final String name;

    public FilterWord(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
