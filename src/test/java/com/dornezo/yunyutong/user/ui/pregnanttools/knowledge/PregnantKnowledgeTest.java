/*
 * Robolectric tests for the pregnancy knowledge screen and for the guard article list. The first
 * test seeds two columns and their articles. It checks the column tabs, the per-column list query
 * and the page each column fills, then opens one article. The second test opens
 * ArticleListActivity for the HEALTH category and opens its first article. Both go through read(),
 * which clicks a row, seeds that article's HTML, opens the started ArticleDetailActivity, and
 * checks both the loaded URL and the readArticle report.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;
import static testsupport.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.model.Listing;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.guard.ArticleDetailActivity;
import com.dornezo.yunyutong.user.ui.guard.ArticleListActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.ToolsTestBase;

/** Pregnancy knowledge: the columns and their articles, an article's page, and the guard article lists. */
@RunWith(RobolectricTestRunner.class)
public class PregnantKnowledgeTest extends ToolsTestBase {

    private static final String ARTICLE = A + "user/app/fhm/article/";

    private static List<String> page(Activity a, int index) {
        // Takes the texts of the article list inside the pager child at index, so that page must
        // already exist in the pager.
        return texts(((ViewPager) a.findViewById(R.id.vpContent)).getChildAt(index).findViewById(R.id.rvMessage));
    }

    /** Opens the article the row shows and checks its page was loaded and its reading reported. */
    private Activity read(View row, String id) throws Exception {
        row.performClick();
        // The page body is seeded after the click but before the detail screen opens, since
        // opening it loads the page.
        data.put(ARTICLE + id + "/detail.html", "<p>正文</p>");
        Activity article = open(started(ArticleDetailActivity.class), ArticleDetailActivity.class);
        // The title and the WebView load both have to happen before the checks, so the test waits
        // for both and then settles.
        await(() -> ((TextView) article.findViewById(R.id.tvTitle)).length() > 0 && shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        settle();
        assertEquals("https://" + ARTICLE + id + "/detail.html", shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl());
        // readArticle must send the id as a string param, such as "31".
        assertEquals(id, body("readArticle.do").opt("param"));
        return article;
    }

    @Test
    public void eachColumnListsItsArticlesAndOneOpensItsPage() throws Exception {
        // Columns 11 and 12; each article's cln_id puts it under one of them.
        data.put(P + "article/findClnDetailList.json", "{\"children\":[{\"id\":11,\"name\":\"孕早期\"},{\"id\":12,\"name\":\"孕中期\"}]}");
        data.put(P + "article/records.json", "[{\"id\":31,\"cln_id\":11,\"title\":\"孕早期营养\",\"description\":\"补充叶酸\","
                + "\"read_count\":12345,\"time_text\":\"3天前\"},{\"id\":32,\"cln_id\":12,\"title\":\"孕中期运动\",\"read_count\":8}]");
        Activity a = open(new Intent(), PregnantKnowledgeActivity.class);
        RadioGroup columns = a.findViewById(R.id.rgTopMenu);
        assertEquals(2, columns.getChildCount());
        assertEquals("孕早期", ((TextView) columns.getChildAt(0)).getText().toString());
        // Opening the screen queries the first column, 11.
        assertEquals("11", sent("queryArticleList.do").getString("cln_id"));
        assertTrue(page(a, 0).toString(), page(a, 0).contains("孕早期营养"));

        // Choosing the second tab sends a new query with 12. Its page must hold its own article
        // and not the first column's.
        columns.getChildAt(1).performClick();
        settle();
        assertEquals("12", sent("queryArticleList.do").getString("cln_id"));
        assertTrue(page(a, 1).contains("孕中期运动"));
        assertFalse(page(a, 1).contains("孕早期营养"));

        // Row 0 of the first page is the 孕早期营养 article, id 31; its layoutRoot is what gets
        // clicked.
        View row = ((RecyclerView) ((ViewPager) a.findViewById(R.id.vpContent)).getChildAt(0).findViewById(R.id.rvMessage)).getChildAt(0);
        Activity article = read(row.findViewById(R.id.layoutRoot), "31");
        assertEquals("孕早期营养", text(article, R.id.tvTitle));
        assertEquals("补充叶酸", text(article, R.id.tvDesc));
        // A read_count of 12345 shows as 1.2万, then two spaces and time_text. A count below ten
        // thousand, like 3 in the next test, shows as 3人.
        assertEquals("1.2万人浏览  3天前", text(article, R.id.tvDisplayDesc));
    }

    @Test
    public void theGuardArticleListsPageTheirArticles() throws Exception {
        // pages is 1, so the seeded response is the whole list.
        data.put(A + "user/app/fhm/article/queryArticleListjrjk.json", "{\"pages\":1,\"records\":[{\"id\":41,\"title\":\"今天多喝水\","
                + "\"description\":\"孕期饮水\",\"read_count\":3,\"time_text\":\"今天\"}]}");
        Activity list = open(new Intent().putExtra(ArticleListActivity.EXTRA_ARTICLE_CATEGORY, Listing.Category.HEALTH), ArticleListActivity.class);
        assertEquals("今日健康", text(list, R.id.tb_title));
        RecyclerView rows = list.findViewById(R.id.article_list);
        assertTrue(texts(rows).containsAll(List.of("今天多喝水", "孕期饮水", "3人浏览  今天")));
        // The first load asks for page "1".
        assertEquals("1", sent("queryArticleListjrjk.do").getString("page"));

        read(rows.getChildAt(0), "41");
    }
}
