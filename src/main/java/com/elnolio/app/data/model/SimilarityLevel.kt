package com.elnolio.app.data.model

enum class SimilarityLevel {
    /**
     * fromString matches exact case-sensitive names, so renaming a constant changes parsing.
     */
    GREEN, YELLOW, RED;

    companion object {
        // Unknown or missing names fall back to RED.
        fun fromString(s: String?): SimilarityLevel =
            entries.find { it.name == s } ?: RED
    }
}
