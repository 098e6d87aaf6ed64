package cn.pririvo.aitutor.models
