package com.solrelio.wlhostlib;

/** \brief Represents user account information. */
public interface IUserAccount {
}
