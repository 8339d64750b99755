/*
 * Lets the user fill a group slot and returns the choice to the calling screen through setResult.
 * Picking a team returns code 1 with its id, name and avatar. The pending option returns code 2
 * with id 0. The rest or qualified option returns code 3 with id -1. At creation, LoadTeamsTask
 * fetches the teams available for the group id from the extras, behind a progress dialog.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import adapter.EquipoAdapter;
import api.model.Team;
import api.ApiRequest;
import api.client.ResponseParser;
import task.BaseTask;
import util.DialogUtils;
import util.StringUtils;

public class ElegirEquipoActivity extends AppCompatActivity {

    private Activity activity;

    private RelativeLayout restButton, pendingButton;
    private TextView restTitle, restText;
    private ListView teamsList;
    private EquipoAdapter teamAdapter;

    /**
     * A value of 1 labels the special option with the descansa text, and any other value uses the
     * clasificado text. It is 0 when the extra is missing.
     */
    private int groupType;
    private int groupId;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.elegir_equipo_activity );

        this.activity = this;

        Bundle bundle = this.getIntent().getExtras();
        if( bundle != null ) {
            if(bundle.containsKey( "grupo_id" ) )
                this.groupId = bundle.getInt( "grupo_id" );
            if( bundle.containsKey("tipo_grupo") )
                this.groupType = bundle.getInt( "tipo_grupo" );
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.add_participante));

        this.restTitle = (TextView)findViewById( R.id.titulo_descansa_clasificado );
        this.restText = (TextView)findViewById( R.id.text_descansa_clasificado );

        this.restButton = (RelativeLayout)findViewById( R.id.bt_descansa_clasificado );
        this.restButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                Intent i = new Intent();
                // The id -1 together with result code 3 marks the slot as rest or qualified rather
                // than as a team.
                i.putExtra( "equipo_id", -1 );
                setResult( 3, i );
                finish();
            }
        } );

        this.pendingButton = (RelativeLayout)findViewById( R.id.bt_pendiente );
        this.pendingButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                Intent i = new Intent();
                // The id 0 together with result code 2 marks the slot as still pending.
                i.putExtra( "equipo_id", 0 );
                setResult( 2, i );
                finish();
            }
        } );
        // muestro el textview específico según el tipo de grupo
        if( groupType ==  1) {
            this.restTitle.setText(getResources().getString( R.string.descansa ) );
            this.restText.setText( getResources().getString( R.string.descansa ) );
        } else {
            this.restTitle.setText( getResources().getString( R.string.clasificado ) );
            this.restText.setText(getResources().getString( R.string.clasificado ) );
        }

        this.teamsList = (ListView)findViewById(R.id.lista_equipos);
        this.teamsList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                Team team = null;
                // Only rows whose adapter item is a Team return a result. A click on any other
                // item does nothing.
                if( teamsList.getAdapter().getItem( position ) instanceof Team) {
                    team = (Team)teamsList.getAdapter().getItem( position );
                    if( team != null ) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra( "equipo_id", team.getId() );
                        returnIntent.putExtra( "nombre_equipo", team.getName() );
                        returnIntent.putExtra( "imagen_equipo", team.getAvatar() );
                        setResult( 1, returnIntent );
                        finish();
                    }
                }
            }
        } );

        // The group id is sent as a string, and it is "0" when the extra was missing.
        new LoadTeamsTask().start( this.groupId + "" );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if( item.getItemId() == android.R.id.home ) {
            // Finishes without setResult, so the caller receives the default canceled result.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected( item );
        }
    }

    /**
     * Fetches the available teams for one group. It records whether the request failed so that
     * onPostExecute can tell a failed request from a response that simply produced no list.
     */
    private class LoadTeamsTask extends BaseTask {

        private final ApiRequest request = new ApiRequest( "juegos/equipos_disponibles" );

        Dialog progressDialog;
        /**
         * Set to true for an unreadable response or an exception. It stays false for a readable
         * response.
         */
        boolean failed;

        @Override
        protected void onPreExecute() {
            this.progressDialog = DialogUtils.showProgressDialog( activity );
        }

        @Override
        protected Object doInBackground( Object[] params ) {
            String[] strings = (String[]) params;
            try {
                this.request.putString( "grupo_id" , strings[0] );
				String response = this.request.send(5);
                // Checked before parsing. If parsing still yields a list, that list is shown even
                // when this flag is true.
                this.failed = ResponseParser.isUnreadable(response);
                return ResponseParser.parseTeams(response);
            } catch ( Exception e ) {
                e.printStackTrace();
                this.failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute( Object result ){
            showTeams( (ArrayList) result );
        }

        protected void showTeams( ArrayList teams ) {
            // Closed on both outcomes. A failed load leaves the list empty and a failed request
            // shows the connection message.
            this.progressDialog.cancel();
            if( teams != null ) {
                teamAdapter = new EquipoAdapter( activity, teams );
                teamsList.setAdapter( teamAdapter );
                StringUtils.fixListViewHeight(teamsList);
            } else if( this.failed ) {
                Toast.makeText( activity, getString( R.string.noconex ), Toast.LENGTH_LONG ).show();
            }
        }
    }
}
