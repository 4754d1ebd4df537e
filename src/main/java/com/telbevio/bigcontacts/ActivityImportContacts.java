/*
 * Lists contacts as checkable rows, lets the user narrow them by a name filter, and copies the
 * checked ones into MyService.contattiList. onCreate wires the views and buttons, shows a spinner
 * and starts GetContatti, which feeds rows in through the static AddObjectToList. Every row goes
 * both into modelList, which the adapter shows, and into contattiList, the full copy that
 * applyFilter rebuilds the view from. All state sits in static fields, so the static methods reach
 * the current screen's views and lists through them. Saving hands the checked rows to
 * ActivityContactsList to persist and then closes the screen.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityImportContacts extends Activity {

    static String TAG = "VEDOPOCO";
    /**
     * Rows the adapter currently shows, each carrying its own check state; a filter replaces its
     * contents.
     */
    static ArrayList<ModelBig> modelList;
    static CustomOptionsAdapter adapter;
    static ListView list;
    static Button butSalva;
    static Button butSeleziona;
    static Button butFilter;
    static EditText etFilter;
    static ProgressDialog pd;
    static boolean looping;
    private static Context context;

    /**
     * Number of rows in modelList, used as the denominator of the save button label; ClearList
     * resets it to zero.
     */
    static int ncontatti;
    final Handler handler = new Handler();

    static String Filter = "";

    /**
     * Every contact added since onCreate, in arrival order; filtering never shrinks it, so a wider
     * filter can bring rows back.
     */
    private static ArrayList<CONTATTO> contattiList;

    /**
     * A contact as received, without any check state, kept so filtered views can be rebuilt from
     * scratch.
     */
    private static class CONTATTO {
        String nome;
        String numero;
        String ID;

        public CONTATTO(String nome, String numero, String ID) {
            this.nome = nome;
            this.numero = numero;
            this.ID = ID;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ImportActivity::onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import);

        context = this;

        contattiList = new ArrayList<>();

        modelList = new ArrayList<>();

        // The adapter is given modelList itself, so the code changes that list in place and then
        // calls notifyDataSetChanged to redraw.
        adapter = new CustomOptionsAdapter(getApplicationContext(), modelList, true, null);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);

        butSalva = (Button) findViewById(R.id.butSalva);
        butSeleziona = (Button) findViewById(R.id.butSeleziona);
        butFilter = (Button) findViewById(R.id.butFilter);
        etFilter = (EditText) findViewById(R.id.textFilter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int nsels = 0;
                Log.d(TAG, "ActivityImportContacts::onItemSelected(" + position + ")");
                ModelBig model = modelList.get(position);
                model.setCheckStatus(!model.getCheckStatus());
                adapter.notifyDataSetChanged();
                // The checked count is recomputed over all rows on each tap rather than kept as a
                // counter; with 3 of 10 rows checked the label ends in "(3/10)".
                for (int i = 0; i < modelList.size(); i++) {
                    boolean status = modelList.get(i).getCheckStatus();
                    if (status) nsels++;
                }
                butSalva.setText(getResources().getString(R.string.contact_saveall) + "\n(" + nsels + "/" + ncontatti + ")");
            }
        });

        butSalva.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    salvaContattiSelezionati();
                    // Runs only if saving did not throw; finish runs in either case.
                    ActivityContactsList.restoreContattiInList(false);
                } catch (Exception e) {
                }
                finish();
            }
        });

        butSeleziona.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (modelList.size() > 0) {
                        // The first row's state decides the toggle for all rows: with rows
                        // [checked, unchecked, checked] every row becomes unchecked and the label
                        // shows 0; if the first is unchecked every row becomes checked and the
                        // label shows the row count.
                        boolean status = modelList.get(0).getCheckStatus();
                        for (int i = 0; i < modelList.size(); i++) {
                            modelList.get(i).setCheckStatus(!status);
                        }
                        adapter.notifyDataSetChanged();
                        butSalva.setText(getResources().getString(R.string.contact_saveall) + "\n(" + (status ? 0 : modelList.size()) + "/" + ncontatti + ")");
                    }
                } catch (Exception e) {
                }
            }
        });

        butFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "ImportActivity::butFilter pressed!");
                try {
                    // The field and button stay disabled until the delayed filter has run, so a
                    // second press cannot queue another filter in between.
                    etFilter.setEnabled(false);
                    butFilter.setEnabled(false);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            applyFilter(etFilter.getText().toString());
                            etFilter.setEnabled(true);
                            butFilter.setEnabled(true);
                        }
                    }, 250);

                } catch (Exception e) {
                }
            }
        });

        Runnable r1 = new Runnable() {
            public void run() {
                try {
                    pd = new ProgressDialog(context);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setMax(100);
                    pd.setProgress(0);
                    pd.setCancelable(false);
                    String waitMessage = context.getResources().getString(R.string.action_import) + "...";
                    pd.setMessage(waitMessage);
                    pd.show();
                } catch (Exception e) {
                    Log.d(TAG, "ImportActivity::onCreate:r1:ERROR:" + e.getMessage());
                }
            }
        };
        // The spinner is shown before loading starts on the thread pool, so GetContatti finds it
        // for its progress text and closes it when done.
        r1.run();

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting behind them on the serial executor.
        new GetContatti(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "ActivityImportContacts::onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "ActivityImportContacts::onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "ActivityImportContacts::onResume()");
        super.onResume();
    }

    protected void getContatti() {
    }

    /**
     * Empties only the visible rows and their count; contattiList is kept for refiltering.
     */
    public static void ClearList() {
        modelList.clear();
        ncontatti = 0;
    }

    // Inserts keeping modelList sorted by name; an identical name/number pair is skipped
    public static boolean AddObjectToList(String nome, String numero, String ID) {
        try {
            int idx;

            Log.d(TAG, "ImportActivity::AddObjectToList(name=" + nome + ", size=" + modelList.size() + ")");
            // Scans until the first name that sorts after the new one, using case-sensitive
            // String.compareTo, so "bob" sorts after "Zoe". With Anna, Carlo and a new Bruno the
            // loop breaks at Carlo and Bruno lands at index 1. An equal name with a different
            // number goes after the existing ones with that name.
            for (idx = 0; idx < modelList.size(); idx++) {
                String option = modelList.get(idx).getOption();
                String descr = modelList.get(idx).getDescr();
                if (option.compareTo(nome) == 0) {
                    if (descr.compareTo(numero) == 0)
                        return false;
                }
                if (option.compareTo(nome) > 0)
                    break;
            }
            ModelBig model = new ModelBig();
            model.setOption(nome);
            model.setDescr(numero);
            model.setContactId(ID);
            model.setCheckStatus(false);
            modelList.add(idx, model);
            // Appended unsorted, so a later filter lists matching rows in arrival order, not by
            // name.
            contattiList.add(new CONTATTO(nome, numero, ID));
            ncontatti++;
            Log.d(TAG, "ImportActivity::AddObjectToList(ADDED(" + nome + ")");
        } catch (Exception e) {
            Log.d(TAG, "ImportActivity::AddObjectToList:ERROR:" + e.getMessage());
        }
        // Also true when an exception was caught; false means only that the same name and number
        // pair was already present.
        return true;
    }

    /**
     * Rebuilds the visible rows from contattiList with a case-insensitive substring match on the
     * name (Locale.ROOT), so "ar" matches both "Mario" and "CARLA" and an empty filter matches
     * every contact. All rebuilt rows start unchecked, which is why the label resets to 0 out of
     * the new count.
     */
    public static void applyFilter(String filter) {
        Log.d(TAG, "ImportActivity::applyFilter(" + filter + ")");
        try {
            ClearList();
            for (int i = 0; i < contattiList.size(); i++) {
                Log.d(TAG, "ImportActivity::applyFilter(nome:" + contattiList.get(i).nome + ")");
                if (contattiList.get(i).nome.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) {
                    ModelBig model = new ModelBig();
                    model.setOption(contattiList.get(i).nome);
                    model.setDescr(contattiList.get(i).numero);
                    model.setContactId(contattiList.get(i).ID);
                    model.setCheckStatus(false);
                    modelList.add(model);
                    ncontatti++;
                }
            }
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
            butSalva.setVisibility(View.VISIBLE);
            butSeleziona.setVisibility(View.VISIBLE);
            butSalva.setText(context.getResources().getString(R.string.contact_saveall) + "\n(0/" + ncontatti + ")");
        } catch (Exception e) {
            Log.d(TAG, "ImportActivity::applyFilter:ERROR:" + e.getMessage());
        }
    }

    /**
     * For each checked row, builds a Contatto from the row's contact id, name, number and first
     * letter and adds it to MyService.contattiList, skipping rows whose name or number is empty.
     */
    protected void salvaContattiSelezionati() {
        for (int i = 0; i < modelList.size(); i++) {
            try {
                final ModelBig model = modelList.get(i);
                // SALVA CONTATTO
                if (model.getCheckStatus() == true) {
                    Contatto contatto = new Contatto("", "", "", -1, Color.BLACK, "", "", false, true, model.getContactId(), context);
                    contatto.setNome(model.getOption());
                    contatto.setNumero(model.getDescr());
                    contatto.setLettera(model.getOption().substring(0, 1));
                    contatto.setbckcolorProgress(0);
                    contatto.setcolorProgress(ColorPickerSeekBar.MAXPROGRESS);

                    // Scarta i vuoti
                    if (model.getOption().equals("")) continue;
                    if (model.getDescr().equals("")) continue;

                    MyService.contattiList.add(contatto);

                    Log.d(TAG, "ImportActivity::ADD[" + MyService.contattiList.size() + "]:" + model.getOption() + "," + model.getDescr() + "," + model.getCheckStatus() + "," + contatto.geturifilename());
                }
            } catch (OutOfMemoryError e) {
                System.gc();
            } catch (Exception e) {
                System.gc();
            }
        }
        // Persisting runs once, after all checked rows have been added.
        ActivityContactsList.saveContattiInList();
        ActivityMain.getPreferences(context);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

}
