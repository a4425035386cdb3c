/*
 * Scores statistics as a weighted sum over a copy of the weights, never returning less than the
 * minimum.
 */
package dev.elmetro.nexorateams.core.ranking;

import java.math.BigDecimal;
import java.util.Map;

/** Applies an immutable weighted statistic formula with a score floor. */
public final class RankingFormula {
    private final Map<String, BigDecimal> weights;
    private final BigDecimal minimum;

    public RankingFormula(Map<String, BigDecimal> weights, BigDecimal minimum) {
        this.weights = Map.copyOf(weights);
        this.minimum = minimum;
    }

    public BigDecimal score(Map<String, BigDecimal> statistics) {
        BigDecimal score = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : statistics.entrySet()) {
            // A statistic without a weight adds zero. For example, 4 at weight 2.5 plus 2 at
            // weight -1 gives 8.0.
            score = score.add(entry.getValue().multiply(weights.getOrDefault(entry.getKey(), BigDecimal.ZERO)));
        }
        return score.max(minimum);
    }
}
