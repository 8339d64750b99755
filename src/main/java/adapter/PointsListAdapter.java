/*
 * Shows an editable row of two scores for each PartialScore in a list and writes edits straight
 * back into that list. Every edit to either field updates both scores of the item at the row's
 * position, and an empty field is stored as "0". The delete icon removes a score either locally or
 * after a juegos/borrar_parcial request, sent through DeletePartialTask, returns a response.
 */
package adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellarel.manager.R;

import api.client.ResponseParser;
import api.model.ApiResponse;
import api.model.PartialScore;
import api.ApiRequest;
import task.BaseTask;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Adaptador para la lista de puntuaciones parciales
 */
public class PointsListAdapter extends ArrayAdapter {

  private final Activity activity;
  private final ArrayList items;


  public PointsListAdapter(Activity activity, ArrayList items) {
    super(activity, R.layout.row_puntos, items);
    this.activity = activity;
    this.items = items;
  }

  /**
   * Returns the adapter's own list, so callers see the scores as edited in the rows.
   */
  public ArrayList getItems() {
    return items;
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {

    final LayoutInflater inflater = this.activity.getLayoutInflater();

    // A new row is inflated on every call instead of reusing the given view, so each EditText
    // carries only the one watcher added below.
    View rowView = inflater.inflate(R.layout.row_puntos, null, true);

    final PartialScore score = (PartialScore) items.get(position);

    if (score != null) {
      final EditText score1Field = (EditText) rowView.findViewById(R.id.puntuacion_set_1);
      final EditText score2Field = (EditText) rowView.findViewById(R.id.puntuacion_set_2);

      ImageView img_borrar = (ImageView) rowView.findViewById(R.id.img_borrar);
      img_borrar.setOnClickListener(new View.OnClickListener(){

        @Override
        public void onClick(View view) {
          // When either result id is 0, the item is removed by position with no request. Otherwise
          // removal waits for the delete task's response.
          if (score.getResult1Id() == 0 || score.getResult2Id() == 0) {
            items.remove(position);
            PointsListAdapter.this.notifyDataSetChanged();
          } else
            (new DeletePartialTask(score, position)).start();

        }});

      TextView numberText = (TextView) rowView.findViewById(R.id.resultado_numero);
      // Rows are numbered from one, e.g. position 0 shows "1º".
      numberText.setText((position + 1) + "º");

      score1Field.setText(score.getScore1() + "");
      score2Field.setText(score.getScore2() + "");


      // One watcher serves both fields, so a change in either field rewrites both scores from the
      // current text of both fields.
      TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

          Log.e("resultadoset", position + " " + s);
          PartialScore score = null;

          // El get solo se ejecuta si el indice es valido
          if (position <= items.size() - 1 ) {
            score = (PartialScore) items.get(position);
          } else
            score = new PartialScore();


          if (StringUtils.isNotEmpty(score1Field.getText().toString()))
            score.setScore1(score1Field.getText().toString());
          else
            score.setScore1("0");

          if (StringUtils.isNotEmpty(score2Field.getText().toString()))
            score.setScore2(score2Field.getText().toString());
          else
            score.setScore2("0");

          if (position < items.size())
            items.set(position, score);
        }
      };

      score1Field.addTextChangedListener(textWatcher);
      score2Field.addTextChangedListener(textWatcher);

    }

    return rowView;
  }

  /**
   * Runs the delete request in doInBackground and applies its result in onPostExecute. The
   * captured position is stored, but removal uses the item.
   */
  private class DeletePartialTask extends BaseTask {
    private PartialScore item;
    private int position;

    private final ApiRequest request = new ApiRequest("juegos/borrar_parcial");

    private DeletePartialTask(PartialScore item, int position) {
      this.item = item;
      this.position = position;
    }

    protected ApiResponse deleteRequest(String... params) {
      request.putInt("resultado1_id", this.item.getResult1Id());
      request.putInt("resultado2_id", this.item.getResult2Id());

      try {
        // Any exception from sending or parsing is printed and becomes a null result. The handler
        // ignores a null result, so the item stays in the list.
        return ResponseParser.parseValidResponse(this.request.send(5));
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    protected void handleDeleteResult(ApiResponse response) {
      if(response != null) {

        // The deleted item itself is removed, not the row index, because rows above it may have
        // been removed while the request was running.
        if ((items != null) && items.remove(item)) {
          PointsListAdapter.this.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // deleteRequest does not read params. The request takes both ids from the captured item.
      return deleteRequest((String[]) params);
    }

    @Override
    protected void onPostExecute(Object response) {
      handleDeleteResult((ApiResponse) response);
    }
  }
}
