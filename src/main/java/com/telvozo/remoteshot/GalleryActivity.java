/*
 * Shows the jpg files of a RemoteShot folder on external storage in a three-column waterfall grid,
 * adding one page of 15 images each time the scroll view reports reaching the bottom.
 * dealWithPicture fills the static path and the name list first; initView builds one vertical
 * LinearLayout per column, and addImage then spreads images over them in turn. Each ImageView
 * carries a tag {list index, column} that the click and long-click handlers read back. A click
 * opens the file in an external viewer and remembers the view, so onResume can drop it if the file
 * has gone. A long press shows a static popup whose single entry deletes the file, its cache entry
 * and its view.
 */
package com.telvozo.remoteshot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.telvozo.remoteshot.model.PngPictureItem;
import com.telvozo.remoteshot.task.ImageLoadTask;
import com.telvozo.remoteshot.ui.LazyScrollView;
import com.telvozo.remoteshot.util.FileUtil;
import com.telvozo.remoteshot.util.LocalMemoryCache;
import com.telvozo.remoteshot.util.ScreenUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryActivity extends AppCompatActivity implements LazyScrollView.OnScrollListener,View.OnClickListener{

    public final String TAG = GalleryActivity.class.getSimpleName();

    private LinearLayout waterfall_container, progressbar;
    private LazyScrollView lazyScrollView;
    private TextView loadtext;
    private ArrayList<LinearLayout> linearLayouts;
    private Vibrator vibrator;
    private ImageView iv_click;//点击查看大图
    private ImageView view_select;//长按删除

    /**
     * current_page is the last page added, and each page holds count names; item_width is the
     * screen width split evenly, e.g. 1080 px / 3 = 360 px per column.
     */
    private int current_page = 0, count = 15, column = 3, item_width;
    /**
     * Ends with a slash, so file names are appended straight to it to build full paths.
     */
    public static  String  pictureFilesPath;

    List< PngPictureItem >pictureList = new ArrayList<PngPictureItem>();
    /**
     * Stays this empty list when the folder does not exist; otherwise dealWithPicture replaces it
     * with a fixed-size list from Arrays.asList.
     */
    List<String> pictureNameList = new ArrayList<String>();
    List<BitmapFactory.Options> optionses = new ArrayList<BitmapFactory.Options>();
    /**
     * Set by onClick to the clicked view's {index into pictureNameList, column}; onResume reads it
     * only once iv_click is non-null.
     */
    private int tags[] = new int[3];//点击或者长按Tag值

    private static PopupWindow popupWindow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("相册");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //加载本地图片资源
        dealWithPicture();

        // initView has to come before addImage, because addImage places views into linearLayouts.
        initView();
        initData();
        addImage(current_page, count);//初始显示数据

    }

    @Override
    protected void onResume() {
        super.onResume();
        // iv_click is null until the first click, so the check only runs when returning from the
        // viewer; if the file was removed meanwhile, its view is taken out of column tags[1].
        if(iv_click != null){
            //判断点击过的图片是否还存在
            File file = new File(pictureFilesPath + pictureNameList.get(tags[0]));
            if(!file.exists()){
                linearLayouts.get(tags[1]).removeView(iv_click);
                linearLayouts.get(tags[1]).invalidate();
            }
        }
    }

    public void initView() {
        lazyScrollView = (LazyScrollView) findViewById(R.id.waterfall_scroll);
        lazyScrollView.getView();
        lazyScrollView.setOnScrollListener(this);
        waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
        progressbar = (LinearLayout) findViewById(R.id.progressbar);
        loadtext = (TextView) findViewById(R.id.loadtext);


        item_width = ScreenUtil.getScreenSize(this).x / column;

        linearLayouts = new ArrayList<LinearLayout>();
        for (int i = 0; i < column; i++) {
            LinearLayout layout = new LinearLayout(this);
            LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(item_width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(2, 2, 2, 2);
            layout.setLayoutParams(itemParam);

            linearLayouts.add(layout);
            waterfall_container.addView(layout);
        }

    }

    public void initData() {
        // An empty list means either a missing folder or no jpg names in it.
        if(pictureNameList.isEmpty()){
            Toast toast = Toast.makeText(GalleryActivity.this,getResources().getString(R.string.tv_empty_tips),Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    //添加图片到列表
    public void addImage(int current_page, int count) {
        // Page p covers indices p*count to (p+1)*count-1, e.g. page 1 with count 15 is 15..29. j
        // restarts at 0 on each call, but since 15 is a multiple of 3, image i always lands in
        // column i % 3 across pages.
        int j = 0;
        int i = 0;
        int imagecount = pictureNameList.size();
        for (i = current_page * count; i < (current_page + 1) * count; i++) {
            if (i < imagecount) {
                addBitMapToImage(pictureNameList.get(i), j, i);

                j++;
                if (j >= column) {
                    j = 0;
                }
            } else {
                // Once past the end of the list nothing more is added, so pages requested beyond
                // the end add no views.
                break;
            }
        }
    }

    //将图片添加到指定列表
    public void addBitMapToImage(String imageName, int j, int i) {
        ImageView imageView = (ImageView) LayoutInflater.from(this).inflate(R.layout.itemimage, null);

        String detailPath = pictureFilesPath + imageName;

        //如果能从内存缓存中获取
        Bitmap bitmap = LocalMemoryCache.getInstance().get(detailPath);
        // The tag {i, j} is what both handlers use to find the file name and the column holding
        // the view.
        imageView.setTag(new int[]{i, j});
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(onLongClickListener);

        // A cached bitmap is shown at once; otherwise ImageLoadTask fills the view asynchronously
        // from the same path.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);

        } else {
            //缓存中不存在图片，启动异步线程获取
            ImageLoadTask imageLoadTask = new ImageLoadTask(imageView,this);
            imageLoadTask.execute(detailPath);
        }

        // The view joins its column at once, before any asynchronous load finishes.
        linearLayouts.get(j).addView(imageView);
    }

    /*
    * 长按监听
    * */
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            //抖动并震动
            Animation shake = AnimationUtils.loadAnimation(GalleryActivity.this, R.anim.anim_image_shake);
            v.startAnimation(shake);
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrator pattern: wait 1 ms, vibrate 30 ms; the -1 repeat index means it plays once.
            long[] pattern = {1, 30};
            vibrator.vibrate(pattern, -1);
            // Kept in a field so the delete handler in the adapter knows which view to remove.
            view_select = (ImageView) v;
            // This local array shadows the tags field, so a long press leaves the click state used
            // by onResume unchanged.
            int[] tags = (int[]) v.getTag();

            //显示删除dialog
            showOperateDialog(pictureFilesPath + pictureNameList.get(tags[0]), tags[1]);

            // Returning true consumes the long press, so lifting the finger opens no image viewer.
            return true;
        }
    };

    //显示删除菜单
    private void showOperateDialog(String fileString, int column){
        File file = new File(fileString);

        // Held in a static field so that closeOperateDialog, called from the adapter, can reach
        // it.
        popupWindow = new PopupWindow(getApplicationContext());

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // With a background set and outside touches enabled, touching outside the popup dismisses
        // it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        View view = getLayoutInflater().inflate(R.layout.image_operator_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.file_operate_dialog_title);
        ListView listView = ((ListView) view.findViewById(R.id.file_operate_dialog_listview));
        ImageOperatorAdapter imageOperatorAdapter = new ImageOperatorAdapter(file,column);
        listView.setAdapter(imageOperatorAdapter);
        title.setText(file.getName());

        popupWindow.setContentView(view);

        // Centred over the scroll view; the title shows just the file name.
        popupWindow.showAtLocation(lazyScrollView, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static popup holds this screen's views, so it goes with the screen.
        closeOperateDialog();
    }

    //删除操作完成后，关闭对话框
    public static void closeOperateDialog(){
        // The null check makes repeated calls harmless, e.g. from the delete handler and then
        // onDestroy.
        if(popupWindow != null){
            popupWindow.dismiss();
            popupWindow = null;
        }
    }


    public  void   dealWithPicture() {

        // Built from FileUtil.getSdPath plus the "RemoteShot/" folder.
        pictureFilesPath = FileUtil.getSdPath() + File.separator + "RemoteShot/";
        File file = new File(pictureFilesPath);
        if (file.exists()){
            pictureNameList = Arrays.asList( file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {

                    // Case-sensitive suffix test: "a.jpg" passes, "a.JPG" and "a.jpeg" do not.
                    return filename.endsWith("jpg");
                }
            }));
        }

    }
    //滚动监听方法，实现图片的动态添加
    @Override
    public void onBottom() {
        // Pre-increment: the first bottom event loads page 1, since page 0 came from onCreate.
        addImage(++current_page, count);
    }

    @Override
    public void onTop() {

    }

    @Override
    public void onScroll() {

    }

    //点击查看大图
    @Override
    public void onClick(View v) {
        // Stored in the field so onResume can check this picture's file after the viewer returns.
        tags = (int[]) v.getTag();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        File file = new File(pictureFilesPath + pictureNameList.get(tags[0]));
        intent.setDataAndType(Uri.fromFile(file),"image/*");
        startActivity(intent);
        iv_click = (ImageView)v;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        
        return consumed;
    }

    /*
    * 文件操作对话框Adapter
    *
    * */
     public class ImageOperatorAdapter extends BaseAdapter{
        /**
         * One entry only, so getCount returns 1 and position 0 is the delete action.
         */
        private String operate[] = { "删除" };
        private File file;
        /**
         * Column of the long-pressed view, used to find the layout to remove it from.
         */
        private int colum_selec;

        public ImageOperatorAdapter( File file,int column){
            this.file = file;
            this.colum_selec = column;
        }

        @Override
        public int getCount() {
            return operate.length;
        }

        @Override
        public Object getItem(int position) {
            // Item data and ids are not needed, since the action comes from the row's own click
            // listener.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reuse the cached TextView through the ViewHolder
            // tag.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.image_operator_dialog_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.tv_image_operate_dialog_item);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(operate[position]);

            if (file != null && position == 0) {
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup closes before the file work starts.
                        GalleryActivity.closeOperateDialog();

                        if( !file.isDirectory()){
                            // pictureNameList is not changed, so the list indices in other views'
                            // tags still point at the right names.
                            FileUtil.deleteFile(file.getAbsoluteFile().toString());

                            //删除内存中的图片
                            LocalMemoryCache.getInstance().remove(file.getAbsolutePath());

                            LinearLayout linear_selec = linearLayouts.get(colum_selec);
                            linear_selec.removeView(view_select);
                            linear_selec.invalidate();
                        }
                    }
                });
            }

            return convertView;
        }
    }
    /**
     * Caches a row's TextView so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView name;
    }
}
