/*
 * Hosts two swipeable pages in a ViewPager and keeps them in step with a bottom navigation bar.
 * Tapping one of the two page items moves the pager, and swiping to a page selects the matching
 * item through onPageSelected. A third item opens a web page in a browser instead of changing
 * pages.
 */
package com.example.phonesensor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.phonesensor.Adapter.ViewPagerAdapter;
import com.example.phonesensor.Fragment.CreateDatabaseFragment;
import com.example.phonesensor.Fragment.homeFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

public class Main extends AppCompatActivity {
    private static final String TAG = "PhoneSensor";
    private BottomNavigationView navigationView;

    private ViewPager viewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navigationView=findViewById(R.id.nav_bottom);
        viewPager=findViewById(R.id.vp);


        //建立一个视图容器
        List<Fragment> list = new ArrayList<>();

        // The list order fixes the page indexes: index 0 is the home page and index 1 the second
        // page. Both the navigation handler and onPageSelected rely on these indexes.
        list.add(new homeFragment());
        list.add(new CreateDatabaseFragment());


        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(viewPagerAdapter);



        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // 处理导航项的选择事件
                if(item.getItemId()==R.id.item_home) {
                    viewPager.setCurrentItem(0);
                    return true;
                }
                else if(item.getItemId()==R.id.item_more) {
                    viewPager.setCurrentItem(1);
                    return true;
                }
                else if (item.getItemId() == R.id.navigation_jd) {
                    Uri uri = Uri.parse("https://item.jd.com/10146561872987.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Main.this, "未找到浏览器应用", Toast.LENGTH_SHORT).show();
                    }
                    // Returning true marks this item as selected in the bar, even though the pager
                    // stays on its current page.
                    return true;
                }
                // Returning false for any other item leaves the current selection unchanged.
                return false;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // 根据页面改变底部导航栏的选择
                if (position == 0) {
                    // Selecting the item calls the navigation listener above, which then asks the
                    // pager for the page that is already current.
                    navigationView.setSelectedItemId(R.id.item_home);
                } else if (position == 1) {
                    navigationView.setSelectedItemId(R.id.item_more);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
