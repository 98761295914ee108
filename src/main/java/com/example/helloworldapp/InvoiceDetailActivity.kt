package com.example.helloworldapp

import androidx.appcompat.app.AppCompatActivity

class InvoiceDetailActivity : AppCompatActivity()
