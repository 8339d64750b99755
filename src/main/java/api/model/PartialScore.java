/*
 * Holds one partial score of a match: two result ids and two score texts, built from JSON, by copy
 * or empty, with value equality over all four fields.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PartialScore {

    private int result1Id;
    private int result2Id;
    private String score1;
    private String score2;

    /**
     * Reads each key only when present; missing keys leave ids at 0 and scores null.
     */
    public PartialScore(JSONObject partial) throws JSONException {
        if(partial.has("resultado1_id"))
            result1Id = partial.getInt("resultado1_id");
        if(partial.has("resultado2_id"))
            result2Id = partial.getInt("resultado2_id");
        if(partial.has("puntuacion_1"))
            score1 = partial.getString("puntuacion_1");
        if(partial.has("puntuacion_2"))
            score2 = partial.getString("puntuacion_2");
    }

    public String getScore1() {
        return score1;
    }

    public String getScore2() {
        return score2;
    }

    public int getResult1Id() {
        return result1Id;
    }

    public int getResult2Id() {
        return result2Id;
    }

	/**
	 * Scores can be set but ids cannot, and changing a score changes equals and hashCode.
	 */
	public void setScore1(String score) {
		score1 = score;
	}

    /**
     * Two partials are equal when both scores match as text, with nulls counting as equal, and
     * both ids match; getClass keeps subclasses apart.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PartialScore other = (PartialScore) obj;
        if (score1 == null) {
            if (other.score1 != null)
                return false;
        } else if (!score1.equals(other.score1))
            return false;
        if (score2 == null) {
            if (other.score2 != null)
                return false;
        } else if (!score2.equals(other.score2))
            return false;
        if (result1Id != other.result1Id)
            return false;
        if (result2Id != other.result2Id)
            return false;
        return true;
    }

	public void setScore2(String score) {
        score2 = score;
	}

    @Override
    public int hashCode() {
        // Same fields as equals; for example both scores null and ids 3 and 4 give
        // ((31*1+0)*31+0)*31+3 = 29794, then 29794*31+4 = 923618.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((score1 == null) ? 0 : score1.hashCode());
        result = prime * result + ((score2 == null) ? 0 : score2.hashCode());
        result = prime * result + result1Id;
        result = prime * result + result2Id;
        return result;
    }

    /**
     * Copies the four fields; the scores are shared String references, which cannot change, so the
     * copy equals the source and later edits to either stay separate.
     */
    public PartialScore(PartialScore copy) {
    	
    	result1Id = copy.getResult1Id();
    	result2Id = copy.getResult2Id();
    	score1 = copy.getScore1();
    	score2 = copy.getScore2();
    }
    
	/**
	 * Leaves ids 0 and scores null.
	 */
	public PartialScore() { }
}
