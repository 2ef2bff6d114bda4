/*
 * Lombok @Data supplies accessors, equals, hashCode and toString for an account record; it has no
 * logic of its own.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;

@Data
public class DMAccount {
    private int id;
    private String loginname;
    /**
     * Kept as a long number, unlike the Date fields used by the other beans.
     */
    private long nickNameChangeTime;
    private String password;
    /**
     * For a primitive boolean, Lombok names the getter isVs() rather than getVs().
     */
    private boolean vs;
    private long cdate;
    private String openid;
    private String lastToken;
    private String identifyId;
    private String identifyName;
    private int idAge;
    private String emergencyContact;
    private String icon;
    private long lastUpdateIconDate;
    private String nickName;
    private String tel;
    private String email;
    private int level;
    private int growthValue;
    private String area;
    private String birthday;
    /**
     * Lombok generates isHasPw() and setHasPw() for this primitive boolean field.
     */
    private boolean hasPw;
    /**
     * 已经使用的云空间
     */
    private long useCloudSpace;


}
