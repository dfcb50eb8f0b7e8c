/*
 * Contract for a plugin that names the tags it handles and updates metadata from a tag value.
 */
package com.quanelix.kubeloader.graal.probe.jsdoc;

import java.util.List;

public interface JsDocTagPlugin {
    List<String> tags();
    void apply(JsDocMetadata metadata, String value, JsDocParseContext context);
}
