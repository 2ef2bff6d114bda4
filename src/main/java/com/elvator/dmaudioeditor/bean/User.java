/*
 * Lombok @Data bean for a user account: login name, tokens, cloud id, profile fields, balance and
 * timestamps.
 */
package com.elvator.dmaudioeditor.bean;

import java.util.Date;

import lombok.Data;

@Data
public class User {

    private int id;

    private String loginname;

    private String lastToken;

    private int cloudId;

    private String cloudToken;

    private boolean vs;

    private Date cdate;

    private String nickname;

    private String gender;

    private int balance;

    private Date lastLoginTime;

}
