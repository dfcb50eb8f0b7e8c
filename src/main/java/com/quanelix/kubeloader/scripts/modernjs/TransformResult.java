/*
 * The output text and the diagnostics raised while producing it.
 */
package com.quanelix.kubeloader.scripts.modernjs;

import java.util.List;

record TransformResult(String code, List<TransformDiagnostic> diagnostics) {
}
