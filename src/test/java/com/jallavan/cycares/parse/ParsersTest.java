/*
 * Feeds each JSON parser a hand-written object that uses the server's field names, then checks the
 * model it builds: renamed fields, fields folded into nested objects, derived values and
 * fallbacks. The tests that expect a JSONException show which missing fields the parsers refuse
 * instead of defaulting, and that one bad element fails a whole list. The fixtures use unquoted
 * keys and single-quoted strings, which org.json's parser accepts.
 */
package com.jallavan.cycares.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallavan.cycares.TestApp;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.model.Comment;
import com.jallavan.cycares.model.News;
import com.jallavan.cycares.model.Order;
import com.jallavan.cycares.model.Post;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.model.User;
import com.jallavan.cycares.profile.MyCommentFragment;
import com.jallavan.cycares.profile.ReplyFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }

    @Test
    public void userKeepsTheFlatLevelAndRoundTripsThroughTheSession() throws Exception {
        // The flat level and level_id fields end up in one Level object on the user.
        User user = UserJsonParser.parseUser(json("{id:7,idcard:'110101199001011234',mobile:'13800000000',nickname:'Zhang',"
                + "avatar:'http://h/a.png',sex:'男',level:'专家',level_id:5,score:12,score_total:30,birthday:631152000000}"));
        assertEquals("专家", user.getLevel().getName());
        assertEquals(5, user.getLevel().getLevelId());

        // Saving and reloading through AppSession must keep every field, including the ID card
        // number as text and the birthday as a long.
        AppSession.saveLoginUser(user);
        User back = AppSession.getLoginUser();
        assertEquals("Zhang", back.getNickname());
        assertEquals("110101199001011234", back.getIdCard());
        assertEquals("专家", back.getLevel().getName());
        assertEquals(631152000000L, back.getBirthday());
    }

    @Test(expected = JSONException.class)
    public void userWithoutIdIsRefused() throws Exception {
        // id is the one field this fixture leaves out, so parseUser treats it as required.
        UserJsonParser.parseUser(json("{nickname:'Zhang'}"));
    }

    @Test
    public void postCarriesItsAuthorChannelNameAndCommentCount() throws Exception {
        // The author fields sit flat beside the post's own fields. pic is a comma-separated list,
        // and its first entry becomes the cover.
        Post post = TopicParser.parse(json("{id:3,u_id:2,order_num:0,title:'t',nickname:'Li',level:'新手',pic:'a.png,b.png',"
                + "channel_id:4,channel_name:'体检',comment_count:6,is_top:1,is_elite:0,is_fav:1}"));
        assertEquals("Li", post.getUser().getNickname());
        assertEquals("体检", post.getCategory());
        assertEquals(6, post.getCommentCount());
        assertEquals("a.png", post.getCoverImage());
        assertTrue(post.isTop() && post.isFav());
    }

    @Test(expected = JSONException.class)
    public void postWithoutOrderNumBreaksTheList() throws Exception {
        // The first element is complete and the second lacks order_num. The whole parse fails
        // instead of skipping that element.
        TopicParser.parseList(new JSONArray("[{id:1,u_id:1,order_num:0},{id:2,u_id:1}]"));
    }

    @Test
    public void commentRepliesNameBothUsers() throws Exception {
        // Each reply names its two users by id and name: reply_src becomes the from-user and
        // reply_dest the to-user.
        Comment comment = CommentParser.parse(json("{id:1,content:'c',u_id:2,nickname:'Li',out_id:9,type:2,reply_list:["
                + "{id:5,comment_id:1,content:'r',reply_src_id:1,reply_src_name:'Zhang',reply_dest_id:2,reply_dest_name:'Li'}]}"));
        Comment.Reply reply = comment.getReplyList().get(0);
        assertEquals("Zhang", reply.getFromUser().getNickname());
        assertEquals(2, reply.getToUser().getId());
        assertEquals(9, comment.getOutId());
    }

    @Test(expected = JSONException.class)
    public void replyWithoutItsAddresseeBreaksTheComment() throws Exception {
        // This reply has reply_src fields but no reply_dest_id or reply_dest_name, which breaks
        // the enclosing comment.
        CommentParser.parse(json("{id:1,content:'c',reply_list:[{id:5,comment_id:1,content:'r',reply_src_id:1,reply_src_name:'Z'}]}"));
    }

    @Test
    public void productLeavesOutZeroLinksAndSplitsItsPhotos() throws Exception {
        // hospital_id 0 yields no hospital object, the server's slogon key fills the slogan, and
        // pic_extra splits on commas into two photos.
        Product product = ProductParser.parse(json("{id:1,title:'p',slogon:'s',amount:0.53,market_amount:1,deposit:0.1,"
                + "pic_extra:'a.png,b.png',hospital_id:0,country_id:3,country_name:'日本'}"));
        assertNull(product.getHospital());
        assertEquals("日本", product.getCountry().getName());
        assertEquals(2, product.getPicExtra().size());
        assertEquals("s", product.getSlogan());
        // The bargain money is market_amount minus amount: 1 - 0.53 = 0.47, compared with a 1e-4
        // tolerance for float rounding.
        assertEquals(0.47f, product.getBargainMoney(), 1e-4);
    }

    @Test
    public void newsTitleFallsBackToTheWebTitle() throws Exception {
        // title_mobile is empty, so getTitle gives title_web. With no related products in the
        // JSON, the list is empty rather than null.
        News news = ArticleParser.parse(json("{id:1,title_web:'web',title_mobile:'',is_fav:1}"));
        assertEquals("web", news.getTitle());
        assertTrue(news.isFav());
        assertTrue(news.getRelaProducts().isEmpty());
    }

    @Test
    public void ordersTakeTheirIdFromTheirOwnKey() throws Exception {
        // Both parsers read the same order fields; only the key of the id differs. A new order
        // uses order_id, as ApiServer's orderView renames it, and a listed order uses id.
        String fields = "order_num:'CY1',order_time:1,pay_amount:9.5,pay_type:0,status:0,u_id:1,product_id:2,amount:9.5,market_amount:12";
        Order created = OrderParser.parse(json("{order_id:11," + fields + "}"));
        Order listed = OrderDetailParser.parse(json("{id:12," + fields + ",pay_time:0,refund_time:0,cancel_time:0}"));
        assertEquals(11, created.getId());
        assertEquals(12, listed.getId());
        assertEquals(9.5f, listed.getProduct().getAmount(), 0);
    }

    @Test(expected = JSONException.class)
    public void listedOrderNeedsItsTimes() throws Exception {
        // This is a listed order without pay_time, refund_time and cancel_time.
        OrderDetailParser.parse(json("{id:12,order_num:'CY1',order_time:1,pay_amount:1,pay_type:0,status:0,u_id:1,product_id:2,amount:1,market_amount:1}"));
    }

    @Test
    public void profileItemsGetTheFieldsTheirRowsShow() throws Exception {
        // The fixture has the shape ApiServer's myComments builds: the comment id, sex, content
        // and the commented post.
        List<MyCommentFragment.CommentItem> comments = ProfileFeedParser.parseList(new JSONArray(
                "[{id:4,sex:'',content:'mine',post:{id:3,u_id:2,order_num:0,title:'t'}}]"), new MyCommentFragment());
        assertEquals("mine", comments.get(0).getText());
        assertEquals(4, comments.get(0).getCommentId());

        List<ReplyFragment.ReplyItem> replies = ProfileCommentParser.parseList(new JSONArray(
                "[{id:8,out_id:3,comment_id:4,content:'re',comment_content:'mine',create_time:1,"
                        + "reply_src_id:2,nickname:'Li',sex:'',avatar:'',level:'专家'}]"), new ReplyFragment());
        // out_id, the post the reply belongs to, becomes the parent id, and comment_content
        // becomes the quoted text, as ApiServer's repliesTo fills them.
        assertEquals(3, replies.get(0).getParentId());
        assertEquals("mine", replies.get(0).getQuotedContent());
        assertEquals("Li", replies.get(0).getAuthor().getNickname());
    }
}
