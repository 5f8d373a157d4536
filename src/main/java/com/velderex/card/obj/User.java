/*
 * Holds one user's record, with its links to the grade, teachers and relations that it fetches
 * through the RecordDao given at construction. The grade, its first teacher and a student's
 * relations are looked up on demand through that DAO. getSpeakName rewrites characters in the name
 * that carry a bracketed pinyin reading into the character found for that reading, so the name can
 * be spoken.
 */
package com.velderex.card.obj;

import com.velderex.card.db.RecordDao;
import com.velderex.card.utils.Constants;
import com.velderex.card.utils.ImageUtil;
import com.velderex.card.utils.PinyinToChineseResource;
import com.velderex.card.utils.PinyinUtils;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class User implements Constants, Serializable {

    public static final int TYPE_ADMIN = 0;
    public static final int TYPE_TEACHER = 1;
    public static final int TYPE_STUDENT = 2;

    /**
     * Shared lookup from tone-number pinyin to a single character, used by getSpeakName.
     */
    private static PinyinToChineseResource res = PinyinToChineseResource.getInstance();
    // Matches a Chinese character followed by a bracketed pinyin reading, e.g. "X(pinyin)"
    private static Pattern pattern = Pattern.compile("([\u4E00-\u9FA5])[ ]*[\\(\\[（【]([a-zA-Z\u00e0-\u01dc]+)[\\)\\]）】]");

    private int id;
    private int userType;
    private String name;
    private String mobile;
    private List<UserRelation> relations = null;
    private int sex;
    private int gradeId;
    private Grade grade = null;
    private String image;
    private int cardStatus;
    private int status;
    private int expire;
    private String title;

    private RecordDao recordDao = null;

    public User(RecordDao dao, int id, int userType, String name, int sex, String image) {
        this.recordDao = dao;
        this.id = id;
        this.userType = userType;
        this.name = name;
        this.sex = sex;
        this.image = image;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Copies the text between matches unchanged and replaces each matched character plus its
     * bracketed reading with the character found for the reading, falling back to the original
     * character. For "ab字(zì)c" the result is "ab", then one character, then "c". With no match
     * the name is returned as is.
     */
    public String getSpeakName() {
        Matcher matcher = pattern.matcher(name);
        boolean found = false;
        StringBuilder buffer = new StringBuilder();
        int start = 0;
        while (matcher.find()) {
            found = true;
            int newStart = matcher.start();
            int newEnd = matcher.end();
            if (newStart > start) {
                String prefix = name.substring(start, newStart);
                buffer.append(prefix);
            }
            char oldHanyu = name.charAt(newStart);
            String pinyinStr = matcher.group(2);
            // The lookup table is keyed by tone numbers, so tone marks are converted first.
            String pinyinToneNumber = PinyinUtils.convertToneMark2ToneNumber(pinyinStr);
            char newHanyu = res.getHanyu(pinyinToneNumber);
            // A zero char means the reading was not found.
            if (newHanyu > 0) {
                buffer.append(newHanyu);
            } else {
                buffer.append(oldHanyu);
            }
            start = newEnd;
        }
        // Once any match was found, start is past its end and so above zero, so the check only
        // skips an empty tail.
        if (start > 0 && start < name.length()) {
            String suffix = name.substring(start);
            buffer.append(suffix);
        }
        return found ? buffer.toString() : name;
    }

    public int getSex() {
        return this.sex;
    }

    public int getGradeId() {
        return gradeId;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    /**
     * Fetches the grade from the DAO on every call when the cached field is null and gradeId is
     * positive; gradeId 0 or below gives null.
     */
    public Grade getGrade() {
        return grade == null && gradeId > 0 ? recordDao.getGradeById(gradeId) : null;
    }

    public String getGradeName() {
        Grade grade = getGrade();
        return grade != null ? grade.getName() : "";
    }

    public String getImage() {
        return this.image;
    }

    /**
     * Builds the displayed URL from the stored image with the "_large" variant.
     */
    public String getShowImage() {
        return ImageUtil.getImageUrl(this.image, "_large");
    }

    public List<UserRelation> getRelations() {
        // Only students have relations loaded; the DAO result is cached, but a null result is
        // fetched again on the next call.
        if (isStudent() && relations == null) {
            relations = recordDao.getRelations(id);
        }
        return relations;
    }

    public int getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(int cardStatus) {
        this.cardStatus = cardStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUserType() {
        return this.userType;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isStudent() {
        return this.userType == TYPE_STUDENT;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    /**
     * An empty string when the user has no grade or the grade has no teachers.
     */
    public String getTeacherName(){
        User teacher= getTeacher();
        return teacher!=null?teacher.getName():"";
    }
    public String getTeacherMobile(){
        User teacher= getTeacher();
        return teacher!=null?teacher.getMobile():"";
    }
    private List<User> getTeachers(){
        Grade grade = getGrade();
        return grade!=null?grade.getTeachers():null;
    }
    /**
     * The first teacher in the grade's list counts as the user's teacher; an empty or null list
     * gives null.
     */
    private User getTeacher(){
        List<User> teachers = getTeachers();
        return teachers!=null && teachers.size()>0?teachers.get(0):null;
    }
}
