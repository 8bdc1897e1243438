/*
 * Lets the user pick one of three languages, stores the choice as an index under "lang" in the
 * FlexiKey preferences, then opens the login page with auto-login off and closes itself.
 */
package my.com.welrora.smartselangorparking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class ChooseLanguage extends AppCompatActivity {

    /**
     * Set to 0, 1 or 2 by the three button handlers just before saving.
     */
    public int languageIndex = 0;

    //save language choice
    public void saveLanguage(int language){
        // commit stores the value before openLoginPage runs; a failure is ignored, so login opens
        // with the previous or no saved language.
        try{
            //saving the necessary information for retrieval later
            SharedPreferences settings = getSharedPreferences("FlexiKey", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("lang", language);
            editor.commit();
        } catch (Exception e){}
    }

    public void changeLanguage1(View view){
        languageIndex = 0;
        saveLanguage(languageIndex);
        openLoginPage();
    }

    public void changeLanguage2(View view){
        languageIndex = 1;
        saveLanguage(languageIndex);
        openLoginPage();
    }

    public void changeLanguage3(View view){
        languageIndex = 2;
        saveLanguage(languageIndex);
        openLoginPage();
    }

    public void openLoginPage(){
        Intent intent = new Intent(this, LoginPageActivity.class);
        // "no" is passed so the login page does not sign in automatically after a language change.
        intent.putExtra("auto_login", "no");
        startActivity(intent);
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);


    }

}
