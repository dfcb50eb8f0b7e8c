/*
 * A transformer problem at a character offset. ERROR is its only severity.
 */
package com.quanelix.kubeloader.scripts.modernjs;

record TransformDiagnostic(Severity severity, int offset, String message) {
    enum Severity { ERROR }
}
