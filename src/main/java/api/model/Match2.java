/*
 * Models one match built from a JSON object: the constructor reads each known key into a field,
 * keeping most text and numeric-looking values as strings, and parses a nested JSON-array string
 * into PartialScore objects. The copy constructor duplicates every field and clones each
 * PartialScore, so the copy starts equal to the original but its partials can be edited on their
 * own. equals and hashCode cover every field except placeId, and the setters change fields that
 * both use. The no-argument constructor leaves every field at 0 or null.
 */
package api.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Este modelo es para tomar los datos cuando son estructurales de un partido
 * 
 */
public class Match2 {

    /**
     * Integer fields stay 0 when their key is absent; placeId also stays 0 when lugar_id is JSON
     * null.
     */
    private int id, captain1Id, captain2Id, creatorId, sportId, status, likes, likeCount, tournamentId, players, competitionType, placeId;
    /**
     * Results, coordinates, captain levels, probabilities, comment count and point values are kept
     * as the text read from JSON, with no numeric parsing.
     */
    private String sportName, scoringName, matchDate, time, creatorName, captain1Name, captain2Name, result1, result2, 
    latitude, longitude, place, captain1Level, captain2Level, probabilityNumber, probabilityTeam, image1, image2, 
    commentCount, url, refereeName, refereeAvatar, minutesNotes, editPoints, pointsWin, pointsDraw, pointsLose, tournamentName, tournamentRound;
    /**
     * Raw list holding PartialScore objects; the copy constructor casts each element to
     * PartialScore.
     */
    private ArrayList partials;

    /**
     * Reads only the keys that are present; a getInt or getString on a value of the wrong kind
     * throws JSONException out of the constructor, so the caller gets no object at all.
     */
    public Match2(JSONObject item) throws JSONException {
        // getInt also accepts numeric text, so an id of "42" is read as 42.
        if(item.has("id"))
            this.id = item.getInt("id");
        if(item.has("deporte_id"))
            this.sportId = item.getInt("deporte_id");
        if(item.has("deporte_nombre"))
            this.sportName = item.getString("deporte_nombre");
        if(item.has("puntuacion_nombre"))
            this.scoringName = item.getString("puntuacion_nombre");
        // matchDate starts as an empty string so it is never null after this constructor, even
        // when fecha_partido is absent or JSON null.
        this.matchDate = "";
        // Keys checked with isNull as well as has are those allowed to hold JSON null; keys
        // checked only with has are read whenever present.
        if(item.has("fecha_partido") && !item.isNull("fecha_partido"))
            this.matchDate = item.getString("fecha_partido");
        if(item.has("hora") && !item.isNull("hora"))
            this.time = item.getString("hora");
        if(item.has("creador_id"))
            this.creatorId = item.getInt("creador_id");
        if(item.has("latitud"))
            this.latitude = item.getString("latitud");
        if(item.has("longitud"))
            this.longitude = item.getString("longitud");
        if(item.has("lugar"))
            this.place = item.getString("lugar");
        if(item.has("creador_nombre"))
            this.creatorName = item.getString("creador_nombre");
        if(item.has("resultado_1") && !item.isNull("resultado_1"))
            this.result1 = item.getString("resultado_1");
        if(item.has("resultado_2") && !item.isNull("resultado_2"))
            this.result2 = item.getString("resultado_2");
        if(item.has("capitan_1_id"))
            this.captain1Id = item.getInt("capitan_1_id");
        if(item.has("capitan_2_id"))
            this.captain2Id = item.getInt("capitan_2_id");
        // estado is kept as an int; getStatus returns 0 when the key is absent.
        if(item.has("estado"))
            this.status = item.getInt("estado");
        if(item.has("capitan_nombre_1"))
        	this.captain1Name = item.getString("capitan_nombre_1");
        if(item.has("capitan_nombre_2"))
        	this.captain2Name = item.getString("capitan_nombre_2");
        if(item.has("torneo_id"))
        	this.tournamentId = item.getInt("torneo_id");
        if(item.has("torneo_nombre"))
        	this.tournamentName = item.getString("torneo_nombre");
        // torneo_jornada is kept as text, unlike torneo_id, which is read as an int.
        if(item.has("torneo_jornada"))
        	this.tournamentRound = item.getString("torneo_jornada");
        if(item.has("jugadores"))
        	this.players = item.getInt("jugadores");
        if(item.has("capitan_1_nivel"))
        	this.captain1Level = item.getString("capitan_1_nivel");
        if(item.has("capitan_2_nivel"))
        	this.captain2Level = item.getString("capitan_2_nivel");
        if(item.has("probabilidad_numero"))
        	this.probabilityNumber = item.getString("probabilidad_numero");
        if(item.has("probabilidad_equipo"))
        	this.probabilityTeam = item.getString("probabilidad_equipo");
        if(item.has("img_1"))
        	this.image1 = item.getString("img_1");
        if(item.has("img_2"))
        	this.image2 = item.getString("img_2");
        if(item.has("cantidad_comentarios"))
        	this.commentCount = item.getString("cantidad_comentarios");
        // url is stored unchanged, without the tracking query that Manager appends to its own url.
        if(item.has("url"))
        	this.url = item.getString("url");
        if(item.has("arbitro_nombre"))
        	this.refereeName = item.getString("arbitro_nombre");
        if(item.has("arbitro_avatar"))
        	this.refereeAvatar = item.getString("arbitro_avatar");
        // tipo_competicion is read as text and then parsed, so "3" gives 3; text that is not an
        // integer throws NumberFormatException, which is not a JSONException.
        if(item.has("tipo_competicion") && !item.isNull("tipo_competicion"))
        	this.competitionType = Integer.parseInt(item.getString("tipo_competicion"));
        if(item.has("megusta"))
        	this.likes = item.getInt("megusta");
        if(item.has("cantidad_megusta"))
        	this.likeCount = item.getInt("cantidad_megusta");
        // The list is created before the check, so getPartials returns an empty list rather than
        // null when parciales is absent or null.
        this.partials = new ArrayList<PartialScore>();
        if(item.has("parciales") && !item.isNull("parciales")) {
        	// parciales holds JSON array text, so it is parsed a second time; each element must be
        	// an object or getJSONObject throws.
        	String partials = item.getString("parciales");
            JSONArray partialsJSON = new JSONArray(partials);
            // Elements are added in array order, and equals and hashCode both depend on that
            // order.
            for (int i = 0; i < partialsJSON.length(); i++) {
                JSONObject current = partialsJSON.getJSONObject(i);
                this.partials.add(new PartialScore(current));
            }
        }
        // Missing or null notes become an empty string, as matchDate does.
        if(item.has("observaciones_acta") && !item.isNull("observaciones_acta"))
        	this.minutesNotes = item.getString("observaciones_acta");
        else 
        	this.minutesNotes = "";
        // The four point fields are stored as text; absent keys leave them null.
        if(item.has("editar_puntos"))
        	this.editPoints = item.getString("editar_puntos");
        if(item.has("puntos_ganar"))
        	this.pointsWin = item.getString("puntos_ganar");
        if(item.has("puntos_empatar"))
        	this.pointsDraw = item.getString("puntos_empatar");
        if(item.has("puntos_perder"))
        	this.pointsLose = item.getString("puntos_perder");
        // isNull is also true for an absent key, so placeId stays 0 in both cases.
        if(!item.isNull("lugar_id"))
        	this.placeId = item.getInt("lugar_id");
    }

    public String getRefereeName() {
        return refereeName;
    }

    public String getTournamentName() {
        return tournamentName;
    }

    public int getPlayers() {
        return players;
    }

    public String getMinutesNotes() {
        return minutesNotes;
    }

    /**
     * Returns the stored list itself, so changes made by callers show in this match and in its
     * equals result; the JSON constructor always supplies a list, the no-argument constructor
     * none.
     */
    public ArrayList getPartials() {
        return partials;
    }

    public String getProbabilityTeam() {
        return probabilityTeam;
    }

    public String getProbabilityNumber() {
        return probabilityNumber;
    }

    public String getPointsDraw() {
        return pointsDraw;
    }

    public String getPointsWin() {
        return pointsWin;
    }

    public String getPointsLose() {
        return pointsLose;
    }

    /**
     * Text as received, or null when resultado_1 was absent or JSON null.
     */
    public String getResult1() {
        return result1;
    }

    public String getResult2() {
        return result2;
    }

    /**
     * 0 when tipo_competicion was absent or JSON null.
     */
    public int getCompetitionType() {
        return competitionType;
    }

    public int getTournamentId() {
        return tournamentId;
    }

    public String getTournamentRound() {
        return tournamentRound;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Setters here change fields used by equals and hashCode, so a Match2 held in a hash-based
     * collection must be removed before it is changed and added again after.
     */
    public void setMatchDate(String matchDate) {
        this.matchDate = matchDate;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Changes only the id; captain1Name and captain1Level keep their old values, and the level has
     * no setter.
     */
    public void setCaptain1Id(int captain1Id) {
        this.captain1Id = captain1Id;
    }

    public void setCaptain2Id(int captain2Id) {
        this.captain2Id = captain2Id;
    }

    /**
     * placeId is left out of equals and hashCode, so changing it does not alter equality.
     */
    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    /**
     * Changes only the place text; latitude, longitude and placeId keep their values.
     */
    public void setPlace(String place) {
        this.place = place;
    }

    public void setCaptain1Name(String captain1Name) {
        this.captain1Name = captain1Name;
    }

    public void setCaptain2Name(String captain2Name) {
        this.captain2Name = captain2Name;
    }

    public String getRefereeAvatar() {
        return refereeAvatar;
    }

    /**
     * Accepts null, unlike the JSON constructor, which stores an empty string for missing notes.
     */
    public void setMinutesNotes(String minutesNotes) {
        this.minutesNotes = minutesNotes;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Stores the given list as is; the copy constructor later casts each element to PartialScore,
     * so other element types throw ClassCastException there.
     */
    public void setPartials(ArrayList partials) {
        this.partials = partials;
    }

    public String getEditPoints() {
        return editPoints;
    }

    /**
     * Point values are text here, so no range check is made.
     */
    public void setPointsDraw(String pointsDraw) {
        this.pointsDraw = pointsDraw;
    }

    public int getStatus() {
        return status;
    }

    public void setPointsWin(String pointsWin) {
        this.pointsWin = pointsWin;
    }

    public void setPointsLose(String pointsLose) {
        this.pointsLose = pointsLose;
    }

    /**
     * Takes the result as text, matching the string form read from resultado_1.
     */
    public void setResult1(String result1) {
        this.result1 = result1;
    }

    public void setResult2(String result2) {
        this.result2 = result2;
    }

    /**
     * Compares field by field and returns false at the first difference; string fields and
     * partials are null-safe, with two nulls counting as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so a subclass instance never equals a Match2.
        if (getClass() != obj.getClass())
            return false;
        Match2 other = (Match2) obj;
        if (refereeAvatar == null) {
            if (other.refereeAvatar != null)
                return false;
        } else if (!refereeAvatar.equals(other.refereeAvatar))
            return false;
        // commentCount compares as text, so "5" and "05" differ.
        if (commentCount == null) {
            if (other.commentCount != null)
                return false;
        } else if (!commentCount.equals(other.commentCount))
            return false;
        if (likeCount != other.likeCount)
            return false;
        if (editPoints == null) {
            if (other.editPoints != null)
                return false;
        } else if (!editPoints.equals(other.editPoints))
            return false;
        if (status != other.status)
            return false;
        // matchDate is compared as text, so two spellings of one date differ.
        if (matchDate == null) {
            if (other.matchDate != null)
                return false;
        } else if (!matchDate.equals(other.matchDate))
            return false;
        if (time == null) {
            if (other.time != null)
                return false;
        } else if (!time.equals(other.time))
            return false;
        // Matching ids alone are not enough; every other compared field must also match.
        if (id != other.id)
            return false;
        if (captain1Id != other.captain1Id)
            return false;
        if (captain2Id != other.captain2Id)
            return false;
        if (creatorId != other.creatorId)
            return false;
        if (sportId != other.sportId)
            return false;
        if (image1 == null) {
            if (other.image1 != null)
                return false;
        } else if (!image1.equals(other.image1))
            return false;
        if (image2 == null) {
            if (other.image2 != null)
                return false;
        } else if (!image2.equals(other.image2))
            return false;
        if (latitude == null) {
            if (other.latitude != null)
                return false;
        } else if (!latitude.equals(other.latitude))
            return false;
        if (longitude == null) {
            if (other.longitude != null)
                return false;
        } else if (!longitude.equals(other.longitude))
            return false;
        if (place == null) {
            if (other.place != null)
                return false;
        } else if (!place.equals(other.place))
            return false;
        if (likes != other.likes)
            return false;
        if (captain1Level == null) {
            if (other.captain1Level != null)
                return false;
        } else if (!captain1Level.equals(other.captain1Level))
            return false;
        if (captain2Level == null) {
            if (other.captain2Level != null)
                return false;
        } else if (!captain2Level.equals(other.captain2Level))
            return false;
        if (captain1Name == null) {
            if (other.captain1Name != null)
                return false;
        } else if (!captain1Name.equals(other.captain1Name))
            return false;
        if (captain2Name == null) {
            if (other.captain2Name != null)
                return false;
        } else if (!captain2Name.equals(other.captain2Name))
            return false;
        if (refereeName == null) {
            if (other.refereeName != null)
                return false;
        } else if (!refereeName.equals(other.refereeName))
            return false;
        if (creatorName == null) {
            if (other.creatorName != null)
                return false;
        } else if (!creatorName.equals(other.creatorName))
            return false;
        if (sportName == null) {
            if (other.sportName != null)
                return false;
        } else if (!sportName.equals(other.sportName))
            return false;
        if (scoringName == null) {
            if (other.scoringName != null)
                return false;
        } else if (!scoringName.equals(other.scoringName))
            return false;
        if (tournamentName == null) {
            if (other.tournamentName != null)
                return false;
        } else if (!tournamentName.equals(other.tournamentName))
            return false;
        if (players != other.players)
            return false;
        if (minutesNotes == null) {
            if (other.minutesNotes != null)
                return false;
        } else if (!minutesNotes.equals(other.minutesNotes))
            return false;
        // ArrayList equality compares sizes and then elements in order through
        // PartialScore.equals, so the same partials in another order are not equal.
        if (partials == null) {
            if (other.partials != null)
                return false;
        } else if (!partials.equals(other.partials))
            return false;
        if (probabilityTeam == null) {
            if (other.probabilityTeam != null)
                return false;
        } else if (!probabilityTeam.equals(other.probabilityTeam))
            return false;
        if (probabilityNumber == null) {
            if (other.probabilityNumber != null)
                return false;
        } else if (!probabilityNumber.equals(other.probabilityNumber))
            return false;
        if (pointsDraw == null) {
            if (other.pointsDraw != null)
                return false;
        } else if (!pointsDraw.equals(other.pointsDraw))
            return false;
        if (pointsWin == null) {
            if (other.pointsWin != null)
                return false;
        } else if (!pointsWin.equals(other.pointsWin))
            return false;
        if (pointsLose == null) {
            if (other.pointsLose != null)
                return false;
        } else if (!pointsLose.equals(other.pointsLose))
            return false;
        if (result1 == null) {
            if (other.result1 != null)
                return false;
        } else if (!result1.equals(other.result1))
            return false;
        if (result2 == null) {
            if (other.result2 != null)
                return false;
        } else if (!result2.equals(other.result2))
            return false;
        if (competitionType != other.competitionType)
            return false;
        if (tournamentId != other.tournamentId)
            return false;
        // tournamentRound compares as text, unlike tournamentId just above.
        if (tournamentRound == null) {
            if (other.tournamentRound != null)
                return false;
        } else if (!tournamentRound.equals(other.tournamentRound))
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        // placeId is the only field not compared.
        return true;
    }

    /**
     * Empty string, not null, when the match came from JSON without a date.
     */
    public String getMatchDate() {
        return matchDate;
    }

    /**
     * May be null: hora is only read when present and not JSON null.
     */
    public String getTime() {
        return time;
    }

    public int getId() {
        return id;
    }

    /**
     * Mixes the same fields as equals, in the same order, so equal matches get equal hashes; the
     * int arithmetic wraps on overflow.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Starting at 1: with refereeAvatar null the first step gives 31*1+0 = 31, and with
        // commentCount also null the next gives 31*31+0 = 961.
        int result = 1;
        result = prime * result + ((refereeAvatar == null) ? 0 : refereeAvatar.hashCode());
        result = prime * result + ((commentCount == null) ? 0 : commentCount.hashCode());
        // int fields are added directly, so a likeCount of 2 adds 2 at this step.
        result = prime * result + likeCount;
        result = prime * result + ((editPoints == null) ? 0 : editPoints.hashCode());
        result = prime * result + status;
        result = prime * result + ((matchDate == null) ? 0 : matchDate.hashCode());
        result = prime * result + ((time == null) ? 0 : time.hashCode());
        result = prime * result + id;
        result = prime * result + captain1Id;
        result = prime * result + captain2Id;
        result = prime * result + creatorId;
        result = prime * result + sportId;
        result = prime * result + ((image1 == null) ? 0 : image1.hashCode());
        result = prime * result + ((image2 == null) ? 0 : image2.hashCode());
        result = prime * result + ((latitude == null) ? 0 : latitude.hashCode());
        result = prime * result + ((longitude == null) ? 0 : longitude.hashCode());
        result = prime * result + ((place == null) ? 0 : place.hashCode());
        result = prime * result + likes;
        result = prime * result + ((captain1Level == null) ? 0 : captain1Level.hashCode());
        result = prime * result + ((captain2Level == null) ? 0 : captain2Level.hashCode());
        result = prime * result + ((captain1Name == null) ? 0 : captain1Name.hashCode());
        result = prime * result + ((captain2Name == null) ? 0 : captain2Name.hashCode());
        result = prime * result + ((refereeName == null) ? 0 : refereeName.hashCode());
        result = prime * result + ((creatorName == null) ? 0 : creatorName.hashCode());
        result = prime * result + ((sportName == null) ? 0 : sportName.hashCode());
        result = prime * result + ((scoringName == null) ? 0 : scoringName.hashCode());
        result = prime * result + ((tournamentName == null) ? 0 : tournamentName.hashCode());
        result = prime * result + players;
        result = prime * result + ((minutesNotes == null) ? 0 : minutesNotes.hashCode());
        // Uses ArrayList.hashCode, which depends on each PartialScore hash and on their order.
        result = prime * result + ((partials == null) ? 0 : partials.hashCode());
        result = prime * result + ((probabilityTeam == null) ? 0 : probabilityTeam.hashCode());
        result = prime * result + ((probabilityNumber == null) ? 0 : probabilityNumber.hashCode());
        result = prime * result + ((pointsDraw == null) ? 0 : pointsDraw.hashCode());
        result = prime * result + ((pointsWin == null) ? 0 : pointsWin.hashCode());
        result = prime * result + ((pointsLose == null) ? 0 : pointsLose.hashCode());
        result = prime * result + ((result1 == null) ? 0 : result1.hashCode());
        result = prime * result + ((result2 == null) ? 0 : result2.hashCode());
        result = prime * result + competitionType;
        result = prime * result + tournamentId;
        result = prime * result + ((tournamentRound == null) ? 0 : tournamentRound.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    public int getCaptain1Id() {
		return captain1Id;
	}

	public int getCaptain2Id() {
		return captain2Id;
	}

	public String getCaptain1Name() {
		return captain1Name;
	}

	public String getCaptain2Name() {
		return captain2Name;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public int getSportId() {
		return sportId;
	}

    public int getPlaceId() {
        return placeId;
    }

	public String getImage1() {
        return image1;
    }

    public String getImage2() {
        return image2;
    }

    /**
     * Text as received; null when latitud was absent.
     */
    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPlace() {
        return place;
    }

    public int getLikes() {
        return likes;
    }

    public String getCaptain1Level() {
        return captain1Level;
    }

    public String getCaptain2Level() {
        return captain2Level;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getSportName() {
        return sportName;
    }

    public String getScoringName() {
        return scoringName;
    }

    /**
     * Kept as text, so callers parse it if they need a number.
     */
    public String getCommentCount() {
        return commentCount;
    }

    /**
     * Reads every field through its getter; strings are shared references, and a String cannot be
     * changed.
     */
    public Match2(Match2 copy) {
    	this.id = copy.getId();
    	this.sportName = copy.getSportName();
    	this.scoringName = copy.getScoringName();
    	this.matchDate = copy.getMatchDate();
    	this.time = copy.getTime();
    	this.place = copy.getPlace();
    	this.latitude = copy.getLatitude();
    	this.longitude = copy.getLongitude();
    	this.players = copy.getPlayers();
    	this.creatorId = copy.getCreatorId();
    	this.creatorName = copy.getCreatorName();
    	this.sportId = copy.getSportId();
    	this.captain1Id = copy.getCaptain1Id();
    	this.captain2Id = copy.getCaptain2Id();
    	this.captain1Name = copy.getCaptain1Name();
    	this.captain2Name = copy.getCaptain2Name();
    	this.captain1Level = copy.getCaptain1Level();
    	this.captain2Level = copy.getCaptain2Level();
    	this.status = copy.getStatus();
    	this.result1 = copy.getResult1();
    	this.result2 = copy.getResult2();
    	this.probabilityNumber = copy.getProbabilityNumber();
    	this.probabilityTeam = copy.getProbabilityTeam();
    	this.image1 = copy.getImage1();
    	this.image2 = copy.getImage2();
    	this.commentCount = copy.getCommentCount();
    	this.tournamentId = copy.getTournamentId();
    	this.tournamentName = copy.getTournamentName();
    	this.tournamentRound = copy.getTournamentRound();
    	this.competitionType = copy.getCompetitionType();
    	this.refereeName = copy.getRefereeName();
    	this.refereeAvatar = copy.getRefereeAvatar();
    	this.url = copy.getUrl();
    	this.likes = copy.getLikes();
    	this.likeCount = copy.getLikeCount();
    	this.minutesNotes = copy.getMinutesNotes();
    	this.editPoints = copy.getEditPoints();
    	this.pointsWin = copy.getPointsWin();
    	this.pointsDraw = copy.getPointsDraw();
    	this.pointsLose = copy.getPointsLose();
        // Each partial is cloned into a new PartialScore, so setScore1 or setScore2 on the copy
        // leaves the original untouched and equals then reports a difference.
        this.partials = new ArrayList<PartialScore>();
        // A null list in the source becomes an empty list here, so the copy of a match whose
        // partials are null does not equal it.
        if (copy.getPartials() != null && copy.getPartials().size() != 0) {
            for (Object item : copy.getPartials()) {
                PartialScore p = new PartialScore((PartialScore) item);
                this.partials.add(p);
            }
        }
        // placeId is copied even though equals ignores it.
        this.placeId = copy.getPlaceId();
    }

    /**
     * Leaves partials, matchDate and minutesNotes null, unlike the JSON constructor, which sets
     * all three.
     */
    public Match2() { }
}
