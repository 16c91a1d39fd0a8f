/*
 * Declares the contract that every analysis result exposes a Double score.
 */
package expo.modules.imageanalysis.scoring.utils

interface AnalyzeResults{
    val score: Double;
}
